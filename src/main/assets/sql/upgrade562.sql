-- From version 561 to 562: every table the app uses, where it is missing.
CREATE TABLE IF NOT EXISTS notes (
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
CREATE TABLE IF NOT EXISTS categories (
    category_id INTEGER PRIMARY KEY,
    name TEXT,
    description TEXT,
    color TEXT
);
CREATE TABLE IF NOT EXISTS attachments (
    attachment_id INTEGER PRIMARY KEY,
    note_id INTEGER,
    uri TEXT,
    mime_type TEXT,
    length INTEGER,
    name TEXT,
    size INTEGER
);
-- One synthesized sentence per voice: the mp3 cache.
CREATE TABLE IF NOT EXISTS ttsfiles (
    ttsfile_id INTEGER PRIMARY KEY,
    sentence TEXT,
    file TEXT,
    voice INTEGER,
    reserve TEXT
);
CREATE TABLE IF NOT EXISTS favorwords (
    creation INTEGER PRIMARY KEY,
    word TEXT,
    trans TEXT,
    phonetic TEXT,
    difficulty INTEGER DEFAULT 0
);
CREATE TABLE IF NOT EXISTS stocks (
    creation INTEGER PRIMARY KEY,
    code TEXT UNIQUE,
    name TEXT,
    latest REAL,
    rate REAL
);
CREATE TABLE IF NOT EXISTS functions (
    function_id INTEGER PRIMARY KEY,
    function_name TEXT,
    function_pic TEXT
);
CREATE TABLE IF NOT EXISTS recognize (
    creation INTEGER PRIMARY KEY,
    title TEXT,
    content TEXT,
    reserve1 TEXT,
    reserve2 TEXT,
    reserve3 TEXT
);
CREATE TABLE IF NOT EXISTS records (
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
CREATE TABLE IF NOT EXISTS synclastmodified (
    filename TEXT PRIMARY KEY,
    lastmodified INTEGER
);
