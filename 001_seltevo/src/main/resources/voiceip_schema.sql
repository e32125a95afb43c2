-- The VoiceIP module's tables, module id 1. The month tables log_session_1_<yyyymm> are made by the module itself.
CREATE TABLE IF NOT EXISTS user_login_1 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  login BIGINT NOT NULL,
  pswd VARCHAR(64),
  date1 DATE,
  date2 DATE,
  status TINYINT NOT NULL DEFAULT 0,
  session INT NOT NULL DEFAULT 0,
  comment VARCHAR(255),
  object_id INT NOT NULL DEFAULT 0,
  type INT NOT NULL DEFAULT 0,
  KEY cid (cid),
  KEY login (login)
);
CREATE TABLE IF NOT EXISTS user_alias_1 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  login_id INT NOT NULL,
  login_alias VARCHAR(64) NOT NULL,
  KEY login_id (login_id),
  KEY login_alias (login_alias)
);
CREATE TABLE IF NOT EXISTS voiceip_login_type_1 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(150) NOT NULL DEFAULT '',
  comment TEXT,
  brm INT NOT NULL DEFAULT 0,
  pswd_check TINYINT(1) NOT NULL DEFAULT 1,
  fm_aci INT NOT NULL DEFAULT 0,
  fm_aco INT NOT NULL DEFAULT 0,
  fm_aui INT NOT NULL DEFAULT 0,
  fm_auo INT NOT NULL DEFAULT 0,
  dc_filter INT NOT NULL DEFAULT 0,
  out_tariff_mode INT NOT NULL DEFAULT 2,
  in_tariff_mode INT NOT NULL DEFAULT 1,
  ignore_account TINYINT(1) NOT NULL DEFAULT 1,
  attrs TEXT
);
CREATE TABLE IF NOT EXISTS voiceip_dest_1 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(150) NOT NULL
);
CREATE TABLE IF NOT EXISTS voiceip_outgoing_tariff_1 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  tariff INT NOT NULL,
  dest INT NOT NULL,
  prefix INT NOT NULL,
  date1 DATE NOT NULL,
  date2 DATE,
  cost FLOAT NOT NULL,
  KEY tariff_dest (tariff, dest)
);
CREATE TABLE IF NOT EXISTS voiceip_geographic_code_1 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  code VARCHAR(24) NOT NULL,
  dest_id INT NOT NULL,
  zone_id INT NOT NULL DEFAULT 0,
  KEY code (code)
);
CREATE TABLE IF NOT EXISTS voiceip_tariff_zone_1 (
  id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(150) NOT NULL
);
CREATE TABLE IF NOT EXISTS nas_config_1 (
  nas_id INT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(150) NOT NULL DEFAULT '',
  address VARCHAR(64),
  identifier VARCHAR(64),
  vendor INT NOT NULL DEFAULT 0,
  secret VARCHAR(64) NOT NULL DEFAULT '',
  config TEXT
);
CREATE TABLE IF NOT EXISTS voiceip_user (
  id INT AUTO_INCREMENT PRIMARY KEY,
  mid INT NOT NULL,
  cid INT NOT NULL,
  number INT NOT NULL,
  pswd VARCHAR(64),
  session INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 0,
  date1 DATE,
  date2 DATE
);
CREATE TABLE IF NOT EXISTS voiceip_radius_pair (
  id INT AUTO_INCREMENT PRIMARY KEY,
  du_id INT NOT NULL,
  pair_name VARCHAR(64) NOT NULL,
  pair_value VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS ip_phone_user (
  id INT AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  mid INT NOT NULL,
  number INT NOT NULL,
  pswd VARCHAR(64),
  status INT NOT NULL,
  date1 DATE,
  date2 DATE,
  comment VARCHAR(255)
);
