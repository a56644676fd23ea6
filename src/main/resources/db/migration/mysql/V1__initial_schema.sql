-- Timestamps are epoch milliseconds, booleans 0/1, UUIDs and enum names text.
CREATE TABLE reports (
    id                 BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    status             VARCHAR(16)  NOT NULL,
    category           VARCHAR(64)  NOT NULL,
    reported_uuid      CHAR(36)     NOT NULL,
    reported_name      VARCHAR(64)  NOT NULL,
    server             VARCHAR(64)  NOT NULL,
    world              VARCHAR(255) NULL,
    x                  INT          NULL,
    y                  INT          NULL,
    z                  INT          NULL,
    reporter_count     INT          NOT NULL,
    created_at         BIGINT       NOT NULL,
    last_reported_at   BIGINT       NOT NULL,
    updated_at         BIGINT       NOT NULL,
    claimed_by_uuid    CHAR(36)     NULL,
    claimed_by_discord BIGINT       NULL,
    claimed_by_name    VARCHAR(255) NULL,
    claimed_at         BIGINT       NULL,
    outcome            VARCHAR(16)  NULL,
    closed_by_uuid     CHAR(36)     NULL,
    closed_by_discord  BIGINT       NULL,
    closed_by_name     VARCHAR(255) NULL,
    closed_at          BIGINT       NULL,
    discord_thread_id  BIGINT       NULL,
    discord_message_id BIGINT       NULL,
    discord_dirty      TINYINT      NOT NULL,
    version            INT          NOT NULL,
    INDEX idx_reports_reported_status (reported_uuid, status),
    INDEX idx_reports_thread (discord_thread_id),
    INDEX idx_reports_dirty (discord_dirty)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE report_reporters (
    report_id     BIGINT      NOT NULL,
    reporter_uuid CHAR(36)    NOT NULL,
    reporter_name VARCHAR(64) NOT NULL,
    category      VARCHAR(64) NOT NULL,
    details       TEXT        NULL,
    reported_at   BIGINT      NOT NULL,
    feedback      VARCHAR(16) NOT NULL,
    PRIMARY KEY (report_id, reporter_uuid),
    INDEX idx_report_reporters_reporter (reporter_uuid),
    FOREIGN KEY (report_id) REFERENCES reports (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE evidence (
    id            BIGINT     NOT NULL AUTO_INCREMENT PRIMARY KEY,
    report_id     BIGINT     NOT NULL,
    reporter_uuid CHAR(36)   NOT NULL,
    captured_at   BIGINT     NOT NULL,
    format        INT        NOT NULL,
    payload       MEDIUMTEXT NOT NULL,
    INDEX idx_evidence_report (report_id),
    FOREIGN KEY (report_id) REFERENCES reports (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE report_notes (
    id                 BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    report_id          BIGINT       NOT NULL,
    source             VARCHAR(16)  NOT NULL,
    author_uuid        CHAR(36)     NULL,
    author_discord     BIGINT       NULL,
    author_name        VARCHAR(255) NOT NULL,
    body               TEXT         NOT NULL,
    discord_message_id BIGINT       NULL,
    created_at         BIGINT       NOT NULL,
    UNIQUE INDEX uq_report_notes_message (discord_message_id),
    INDEX idx_report_notes_report (report_id),
    FOREIGN KEY (report_id) REFERENCES reports (id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE audit_log (
    id            BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    report_id     BIGINT       NULL,
    action        VARCHAR(32)  NOT NULL,
    source        VARCHAR(16)  NOT NULL,
    actor_uuid    CHAR(36)     NULL,
    actor_discord BIGINT       NULL,
    actor_name    VARCHAR(255) NOT NULL,
    detail        TEXT         NOT NULL,
    created_at    BIGINT       NOT NULL,
    INDEX idx_audit_log_report (report_id),
    INDEX idx_audit_log_created (created_at)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE account_links (
    mc_uuid    CHAR(36)    NOT NULL PRIMARY KEY,
    mc_name    VARCHAR(64) NOT NULL,
    discord_id BIGINT      NOT NULL,
    linked_at  BIGINT      NOT NULL,
    UNIQUE INDEX uq_account_links_discord (discord_id)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;

CREATE TABLE players (
    uuid       CHAR(36)    NOT NULL PRIMARY KEY,
    name       VARCHAR(64) NOT NULL,
    name_lower VARCHAR(64) NOT NULL,
    last_seen  BIGINT      NOT NULL,
    INDEX idx_players_name_lower (name_lower)
) ENGINE = InnoDB DEFAULT CHARSET = utf8mb4 COLLATE = utf8mb4_bin;
