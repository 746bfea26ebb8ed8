-- BRIBBLEserver schema. Load once as the database's root: mariadb < conf/quarivik.sql
-- Loading it again does no harm.
CREATE DATABASE IF NOT EXISTS quarivik;
CREATE USER IF NOT EXISTS 'quarivik'@'localhost' IDENTIFIED BY 'quarivik';
GRANT ALL PRIVILEGES ON quarivik.* TO 'quarivik'@'localhost';
USE quarivik;

-- bans and kicks; port '*' applies to every port; time is read as yyyyMMdd...
CREATE TABLE IF NOT EXISTS bankick (
  ip VARCHAR(64) NOT NULL,
  type VARCHAR(8) NOT NULL,
  timestamp BIGINT NOT NULL,
  port VARCHAR(8) NOT NULL,
  reason VARCHAR(255) NULL,
  nickname VARCHAR(255) NULL,
  time CHAR(14) NOT NULL DEFAULT (DATE_FORMAT(NOW(), '%Y%m%d%H%i%s'))
);

-- users online, written when track_users=true
CREATE TABLE IF NOT EXISTS online (
  user VARCHAR(255) NOT NULL,
  room VARCHAR(255) NOT NULL,
  port INT NOT NULL,
  isop TINYINT NOT NULL
);

-- one row per port every stats_delay seconds while users are online
CREATE TABLE IF NOT EXISTS stats (
  port INT NOT NULL,
  time BIGINT NOT NULL,
  messagecount INT NOT NULL,
  datatraffic INT NOT NULL,
  usersonline INT NOT NULL,
  operatorcount INT NOT NULL
);
