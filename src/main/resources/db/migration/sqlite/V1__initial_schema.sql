-- Timestamps are epoch milliseconds, booleans 0/1, UUIDs and enum names text.
CREATE TABLE reports (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    status             TEXT    NOT NULL,
    category           TEXT    NOT NULL,
    reported_uuid      TEXT    NOT NULL,
    reported_name      TEXT    NOT NULL,
    server             TEXT    NOT NULL,
    world              TEXT,
    x                  INTEGER,
    y                  INTEGER,
    z                  INTEGER,
    reporter_count     INTEGER NOT NULL,
    created_at         INTEGER NOT NULL,
    last_reported_at   INTEGER NOT NULL,
    updated_at         INTEGER NOT NULL,
    claimed_by_uuid    TEXT,
    claimed_by_discord INTEGER,
    claimed_by_name    TEXT,
    claimed_at         INTEGER,
    outcome            TEXT,
    closed_by_uuid     TEXT,
    closed_by_discord  INTEGER,
    closed_by_name     TEXT,
    closed_at          INTEGER,
    discord_thread_id  INTEGER,
    discord_message_id INTEGER,
    discord_dirty      INTEGER NOT NULL,
    version            INTEGER NOT NULL
);
CREATE INDEX idx_reports_reported_status ON reports (reported_uuid, status);
CREATE INDEX idx_reports_thread ON reports (discord_thread_id);
CREATE INDEX idx_reports_dirty ON reports (discord_dirty);

CREATE TABLE report_reporters (
    report_id     INTEGER NOT NULL REFERENCES reports (id),
    reporter_uuid TEXT    NOT NULL,
    reporter_name TEXT    NOT NULL,
    category      TEXT    NOT NULL,
    details       TEXT,
    reported_at   INTEGER NOT NULL,
    feedback      TEXT    NOT NULL,
    PRIMARY KEY (report_id, reporter_uuid)
);
CREATE INDEX idx_report_reporters_reporter ON report_reporters (reporter_uuid);

CREATE TABLE evidence (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    report_id     INTEGER NOT NULL REFERENCES reports (id),
    reporter_uuid TEXT    NOT NULL,
    captured_at   INTEGER NOT NULL,
    format        INTEGER NOT NULL,
    payload       TEXT    NOT NULL
);
CREATE INDEX idx_evidence_report ON evidence (report_id);

CREATE TABLE report_notes (
    id                 INTEGER PRIMARY KEY AUTOINCREMENT,
    report_id          INTEGER NOT NULL REFERENCES reports (id),
    source             TEXT    NOT NULL,
    author_uuid        TEXT,
    author_discord     INTEGER,
    author_name        TEXT    NOT NULL,
    body               TEXT    NOT NULL,
    discord_message_id INTEGER UNIQUE,
    created_at         INTEGER NOT NULL
);
CREATE INDEX idx_report_notes_report ON report_notes (report_id);

CREATE TABLE audit_log (
    id            INTEGER PRIMARY KEY AUTOINCREMENT,
    report_id     INTEGER,
    action        TEXT    NOT NULL,
    source        TEXT    NOT NULL,
    actor_uuid    TEXT,
    actor_discord INTEGER,
    actor_name    TEXT    NOT NULL,
    detail        TEXT    NOT NULL,
    created_at    INTEGER NOT NULL
);
CREATE INDEX idx_audit_log_report ON audit_log (report_id);
CREATE INDEX idx_audit_log_created ON audit_log (created_at);

CREATE TABLE account_links (
    mc_uuid    TEXT    NOT NULL PRIMARY KEY,
    mc_name    TEXT    NOT NULL,
    discord_id INTEGER NOT NULL UNIQUE,
    linked_at  INTEGER NOT NULL
);

CREATE TABLE players (
    uuid       TEXT    NOT NULL PRIMARY KEY,
    name       TEXT    NOT NULL,
    name_lower TEXT    NOT NULL,
    last_seen  INTEGER NOT NULL
);
CREATE INDEX idx_players_name_lower ON players (name_lower);
