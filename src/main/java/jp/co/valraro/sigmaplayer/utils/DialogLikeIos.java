/*
 * Shows an untitled dialog with a transparent window background and the full-screen flag. It tells
 * the user that a given file has not been downloaded and lists two choices, using layout
 * resources. The constructor builds everything and show() only displays it. Tapping either choice
 * just dismisses the dialog.
 */
package jp.co.valraro.sigmaplayer.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import jp.co.valraro.sigmaplayer.R;

public class DialogLikeIos {
    final String TAG = DialogLikeIos.class.getSimpleName();

    protected Dialog dialog;
    /**
     * Filled in the constructor with the visible area of the calling activity's window; it is
     * protected, so subclasses can read it.
     */
    protected Rect displayRect = new Rect();

    /**
     * The context must be an Activity, because it is cast to one to read the window frame; any
     * other Context throws ClassCastException here.
     */
    public DialogLikeIos(final Context context, String filename) {
        // ダイアログ幅・高さを取得
        Activity activity = (Activity)context;
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(displayRect);

        dialog = new Dialog(context);
        // Window features must be requested before setContentView below, or Android throws an
        // AndroidRuntimeException.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 背景色を透明にする
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
            android.graphics.Color.TRANSPARENT));

        dialog.setTitle("");

        // 画面タッチでダイアログを消さない。
        dialog.setCanceledOnTouchOutside(false);

        dialog.setContentView(R.layout.dialog_like_ios);

        PreferenceManager.getDefaultSharedPreferences(context);
        TextView textTitle = (TextView)dialog.findViewById(R.id.title);
        // The leading newline puts the file name on its own line, above the rest of the message.
        String message = "\n" + "が" + "ダウンロードされていません。";
        textTitle.setText(filename + message);

        String[] choices = {"このアプリでダウンロード", "WEBサイトで再生"};

        ArrayAdapter adapter = new ArrayAdapter<>(
            context, R.layout.list_item_like_ios, choices);
        ListView listView = (ListView)dialog.findViewById(R.id.sns_list);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                dialog.dismiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
