-- Stand-in data for the maker's content server (not the real catalogue): the schema and sample
-- rows of the catalogue database that stubs/content_server.py builds at start. {base} is replaced
-- with http://127.0.0.1:<port>. The *_capacity columns (MB) and audio_duration are filled in by
-- the server from the zips and audio files it builds.
PRAGMA user_version = 1;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- target_id: 1 high school, 2 middle school, 3 elementary, 4 general, 5 high+middle,
-- 6 middle+elementary, 7 all schools (see SearchFragment)
CREATE TABLE genre (id INTEGER PRIMARY KEY, name TEXT NOT NULL, target_id INTEGER NOT NULL);
INSERT INTO genre VALUES
 (1, 'Vocabulary', 1), (2, 'Listening', 5), (3, 'Grammar', 2), (4, 'Phonics', 3),
 (5, 'Conversation', 4), (6, 'Reading', 7), (7, 'Songs', 6);

CREATE TABLE series (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
INSERT INTO series VALUES
 (1, 'Senior High Words and Reading'), (2, 'Junior High Listening'), (3, 'Everyday English');

-- category_id: 1 high school, 2 middle school, 3 elementary, 4-7 general
CREATE TABLE content (
 id INTEGER PRIMARY KEY, category_id INTEGER NOT NULL, genre_id INTEGER NOT NULL,
 series_id INTEGER NOT NULL, name TEXT NOT NULL, info TEXT, thumb_url TEXT,
 display_order INTEGER NOT NULL, hide_display_flg INTEGER NOT NULL DEFAULT 0, price INTEGER,
 license_flg INTEGER NOT NULL DEFAULT 0, charge_label_display_flg INTEGER NOT NULL DEFAULT 0,
 product_id_ios TEXT, product_id_android TEXT,
 ex_content_price INTEGER, ex_content_product_id_ios TEXT, ex_content_product_id_android TEXT,
 sample_audio_data_url TEXT, audio_data_url TEXT NOT NULL, ex_content_audio_data_url TEXT,
 vocabulary_audio_data_url TEXT,
 sample_audio_data_capacity INTEGER, audio_data_capacity INTEGER, ex_audio_data_capacity INTEGER,
 vocabulary_audio_data_capacity INTEGER,
 search_word TEXT, track_search_flg INTEGER);
INSERT INTO content (id, category_id, genre_id, series_id, name, info, thumb_url, display_order,
 price, license_flg, charge_label_display_flg, product_id_ios, product_id_android,
 ex_content_price, ex_content_product_id_ios, ex_content_product_id_android,
 sample_audio_data_url, audio_data_url, ex_content_audio_data_url, vocabulary_audio_data_url,
 search_word, track_search_flg) VALUES
 -- paid, licence codes, free sample, extra content, vocabulary audio (custom play), deep links
 (11, 1, 1, 1, 'Word Master 1800', '{base}/info/11.html', '{base}/thumbs/11.png', 1,
  1200, 1, 1, 'ios.title11', 'title11_full', 600, 'ios.title11_extra', 'title11_extra',
  '{base}/contents/11/sample/title11.zip', '{base}/contents/11/full/title11.zip',
  '{base}/contents/11/extra/title11.zip', '{base}/contents/11/vocabulary/vocab11.zip',
  'words vocabulary 1800', 1),
 -- paid, no sample, no extra, CD numbers
 (12, 1, 6, 1, 'Reading Drills 2', '{base}/info/12.html', '{base}/thumbs/12.png', 2,
  980, 0, 1, 'ios.title12', 'title12_full', NULL, NULL, NULL,
  NULL, '{base}/contents/12/full/title12.zip', NULL, NULL, 'reading drills cd', 1),
 -- free, with paid extra content
 (21, 2, 2, 2, 'Listening First Steps', '{base}/info/21.html', '{base}/thumbs/21.png', 1,
  NULL, 0, 0, '', '', 360, 'ios.title21_extra', 'title21_extra',
  NULL, '{base}/contents/21/full/title21.zip', '{base}/contents/21/extra/title21.zip', NULL,
  'listening first', 1),
 -- free, general category, track search off (quick access by page only)
 (41, 5, 5, 3, 'Travel Phrases', '{base}/info/41.html', '{base}/thumbs/41.png', 1,
  NULL, 0, 0, '', '', NULL, NULL, NULL,
  NULL, '{base}/contents/41/full/title41.zip', NULL, NULL, 'travel phrases conversation', 0);

CREATE TABLE audio (
 id INTEGER PRIMARY KEY, content_id INTEGER NOT NULL, group_name TEXT NOT NULL, group_title TEXT,
 page_number INTEGER, cd_number INTEGER NOT NULL DEFAULT 0, track_number TEXT NOT NULL,
 title TEXT, audio_duration TEXT, ex_content_flg INTEGER NOT NULL DEFAULT 0,
 sample_flg INTEGER NOT NULL DEFAULT 0, audio_filename_normal_speed TEXT,
 audio_filename_high_speed TEXT, audio_filename_slow_speed TEXT, audio_url_scheme TEXT,
 audio_web_url TEXT);
INSERT INTO audio (id, content_id, group_name, group_title, page_number, cd_number,
 track_number, title, ex_content_flg, sample_flg, audio_filename_normal_speed,
 audio_filename_high_speed, audio_filename_slow_speed, audio_url_scheme, audio_web_url) VALUES
 (1, 11, 'Unit 1', 'Greetings', 10, 0, '01', 'Hello', 0, 1,
  't11_01_n.wav', 't11_01_h.wav', 't11_01_s.wav', '{base}/link/11-01', '{base}/web/11-01.html'),
 (2, 11, 'Unit 1', 'Greetings', 10, 0, '02', 'Good morning', 0, 1,
  't11_02_n.wav', 't11_02_h.wav', 't11_02_s.wav', NULL, NULL),
 (3, 11, 'Unit 1', 'Greetings', 11, 0, '03', 'Goodbye', 0, 1,
  't11_03_n.wav', 't11_03_h.wav', 't11_03_s.wav', NULL, NULL),
 (4, 11, 'Unit 2', 'At School', 12, 0, '04', 'Classroom', 0, 0,
  't11_04_n.wav', 't11_04_h.wav', 't11_04_s.wav', '{base}/link/11-04', '{base}/web/11-04.html'),
 (5, 11, 'Unit 2', 'At School', 12, 0, '05', 'Teachers', 0, 0,
  't11_05_n.wav', 't11_05_h.wav', 't11_05_s.wav', NULL, NULL),
 -- no slow-speed file: "no sound" at slow speed
 (6, 11, 'Unit 2', 'At School', 13, 0, '06', 'Homework', 0, 0,
  't11_06_n.wav', 't11_06_h.wav', '', NULL, NULL),
 (7, 11, 'Extra 1', 'Bonus Words', 14, 0, '07', 'Animals', 1, 0,
  't11_07_n.wav', 't11_07_h.wav', 't11_07_s.wav', NULL, NULL),
 (8, 11, 'Extra 1', 'Bonus Words', 14, 0, '08', 'Colours', 1, 0,
  't11_08_n.wav', 't11_08_h.wav', 't11_08_s.wav', NULL, NULL),
 (9, 12, 'Lesson 1', 'Morning', 5, 1, '01', 'Breakfast', 0, 0,
  't12_1_01_n.wav', 't12_1_01_h.wav', 't12_1_01_s.wav', NULL, NULL),
 (10, 12, 'Lesson 1', 'Morning', 5, 1, '02', 'The bus', 0, 0,
  't12_1_02_n.wav', 't12_1_02_h.wav', 't12_1_02_s.wav', NULL, NULL),
 (11, 12, 'Lesson 2', 'Afternoon', 6, 1, '03', 'Lunch', 0, 0,
  't12_1_03_n.wav', 't12_1_03_h.wav', 't12_1_03_s.wav', NULL, NULL),
 (12, 12, 'Lesson 3', 'Evening', 7, 2, '01', 'Dinner', 0, 0,
  't12_2_01_n.wav', 't12_2_01_h.wav', 't12_2_01_s.wav', '{base}/link/12-2-01', '{base}/web/12-2-01.html'),
 (13, 12, 'Lesson 3', 'Evening', 7, 2, '02', 'Bedtime', 0, 0,
  't12_2_02_n.wav', 't12_2_02_h.wav', 't12_2_02_s.wav', NULL, NULL),
 (14, 21, 'Part 1', '', 1, 0, '01', 'Sounds', 0, 0,
  't21_01_n.wav', 't21_01_h.wav', 't21_01_s.wav', '{base}/link/21-01', '{base}/web/21-01.html'),
 (15, 21, 'Part 1', '', 1, 0, '02', 'Letters', 0, 0,
  't21_02_n.wav', 't21_02_h.wav', 't21_02_s.wav', NULL, NULL),
 (16, 21, 'Part 1', '', 2, 0, '03', 'Words', 0, 0,
  't21_03_n.wav', 't21_03_h.wav', 't21_03_s.wav', NULL, NULL),
 (17, 21, 'Part 2', 'Numbers', 3, 0, '04', 'One to ten', 0, 0,
  't21_04_n.wav', 't21_04_h.wav', 't21_04_s.wav', NULL, NULL),
 (18, 21, 'Bonus', 'Songs', 4, 0, '05', 'A song', 1, 0,
  't21_05_n.wav', 't21_05_h.wav', 't21_05_s.wav', NULL, NULL),
 (19, 41, 'Scene 1', 'At the Airport', 2, 0, '1', 'Check-in', 0, 0,
  't41_1_n.wav', 't41_1_h.wav', 't41_1_s.wav', NULL, NULL),
 (20, 41, 'Scene 1', 'At the Airport', 2, 0, '2', 'Boarding', 0, 0,
  't41_2_n.wav', 't41_2_h.wav', 't41_2_s.wav', NULL, NULL),
 (21, 41, 'Scene 2', 'At the Hotel', NULL, 0, '3', 'Check-out', 0, 0,
  't41_3_n.wav', 't41_3_h.wav', 't41_3_s.wav', NULL, NULL);

CREATE TABLE vocabulary (
 id INTEGER PRIMARY KEY, content_id INTEGER NOT NULL, word TEXT NOT NULL,
 audio_file_name_english TEXT, audio_file_name_japanese TEXT, audio_file_name_sentence TEXT,
 page INTEGER NOT NULL, word_number INTEGER NOT NULL);
-- title 11: twelve words, three a page over pages 1-4
INSERT INTO vocabulary VALUES
 (1, 11, 'apple', 'v11_001_en.wav', 'v11_001_ja.wav', 'v11_001_ex.wav', 1, 1),
 (2, 11, 'book', 'v11_002_en.wav', 'v11_002_ja.wav', 'v11_002_ex.wav', 1, 2),
 (3, 11, 'cat', 'v11_003_en.wav', 'v11_003_ja.wav', 'v11_003_ex.wav', 1, 3),
 (4, 11, 'desk', 'v11_004_en.wav', 'v11_004_ja.wav', 'v11_004_ex.wav', 2, 4),
 (5, 11, 'egg', 'v11_005_en.wav', 'v11_005_ja.wav', 'v11_005_ex.wav', 2, 5),
 (6, 11, 'friend', 'v11_006_en.wav', 'v11_006_ja.wav', 'v11_006_ex.wav', 2, 6),
 (7, 11, 'garden', 'v11_007_en.wav', 'v11_007_ja.wav', 'v11_007_ex.wav', 3, 7),
 (8, 11, 'house', 'v11_008_en.wav', 'v11_008_ja.wav', 'v11_008_ex.wav', 3, 8),
 (9, 11, 'island', 'v11_009_en.wav', 'v11_009_ja.wav', 'v11_009_ex.wav', 3, 9),
 (10, 11, 'juice', 'v11_010_en.wav', 'v11_010_ja.wav', 'v11_010_ex.wav', 4, 10),
 (11, 11, 'kite', 'v11_011_en.wav', 'v11_011_ja.wav', 'v11_011_ex.wav', 4, 11),
 (12, 11, 'lemon', 'v11_012_en.wav', 'v11_012_ja.wav', 'v11_012_ex.wav', 4, 12);
