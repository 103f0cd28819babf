-- The notes database (DbHelper, version 562). Column names are DbHelper's KEY_* constants.
CREATE TABLE notes (
    creation INTEGER PRIMARY KEY,
    last_modification INTEGER,
    title TEXT,
    content TEXT,
    archived INTEGER,
    playlist INTEGER,
    alarm INTEGER,
    category_id INTEGER,
    headpos INTEGER,
    highlight INTEGER,
    trashed INTEGER
);
CREATE TABLE categories (
    category_id INTEGER PRIMARY KEY,
    name TEXT,
    description TEXT,
    color TEXT
);
CREATE TABLE attachments (
    attachment_id INTEGER PRIMARY KEY,
    note_id INTEGER,
    uri TEXT,
    mime_type TEXT,
    length INTEGER,
    name TEXT,
    size INTEGER
);
-- One synthesized sentence per voice: the mp3 cache.
CREATE TABLE ttsfiles (
    ttsfile_id INTEGER PRIMARY KEY,
    sentence TEXT,
    file TEXT,
    voice INTEGER,
    reserve TEXT
);
CREATE TABLE favorwords (
    creation INTEGER PRIMARY KEY,
    word TEXT,
    trans TEXT,
    phonetic TEXT,
    difficulty INTEGER DEFAULT 0
);
CREATE TABLE stocks (
    creation INTEGER PRIMARY KEY,
    code TEXT UNIQUE,
    name TEXT,
    latest REAL,
    rate REAL
);
CREATE TABLE functions (
    function_id INTEGER PRIMARY KEY,
    function_name TEXT,
    function_pic TEXT
);
CREATE TABLE recognize (
    creation INTEGER PRIMARY KEY,
    title TEXT,
    content TEXT,
    reserve1 TEXT,
    reserve2 TEXT,
    reserve3 TEXT
);
CREATE TABLE records (
    record_id INTEGER PRIMARY KEY,
    record_text TEXT,
    record_alarmclock_text TEXT,
    record_alarmclock_audio TEXT,
    record_alarmclock INTEGER,
    record_time INTEGER,
    record_period INTEGER,
    record_reserve0 TEXT,
    record_reserve1 TEXT,
    record_reserve2 TEXT
);
CREATE TABLE synclastmodified (
    filename TEXT PRIMARY KEY,
    lastmodified INTEGER
);
