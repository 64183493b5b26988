-- Database mg of the manage program: DDL of com.dallevex.crypto.manage.model as SchemaBuilder.export
-- writes it, then the first root manager.

DROP DATABASE IF EXISTS mg;
CREATE DATABASE mg DEFAULT CHARACTER SET utf8;

CREATE USER IF NOT EXISTS mg_rw@'%' IDENTIFIED BY 'mg_rw_password';
CREATE USER IF NOT EXISTS mg_ro@'%' IDENTIFIED BY 'mg_ro_password';
GRANT SELECT, INSERT, UPDATE, DELETE ON mg.* TO mg_rw@'%';
GRANT SELECT ON mg.* TO mg_ro@'%';
FLUSH PRIVILEGES;

USE mg;

CREATE TABLE account_statistics (
  id BIGINT NOT NULL AUTO_INCREMENT,
  createdAt BIGINT NOT NULL,
  PRIMARY KEY (id)
) ENGINE=INNODB DEFAULT CHARSET=utf8;

CREATE TABLE managers (
  id BIGINT NOT NULL AUTO_INCREMENT,
  createdAt BIGINT NOT NULL,
  updatedAt BIGINT NOT NULL,
  version BIGINT NOT NULL,
  email VARCHAR(50) NOT NULL,
  name VARCHAR(50) NOT NULL,
  permissions VARCHAR(1000) NOT NULL,
  random VARCHAR(50) NOT NULL,
  passwd VARCHAR(100) NOT NULL,
  PRIMARY KEY (id)
) ENGINE=INNODB DEFAULT CHARSET=utf8;

CREATE TABLE operation_logs (
  id BIGINT NOT NULL AUTO_INCREMENT,
  createdAt BIGINT NOT NULL,
  managerId BIGINT NULL,
  managerName VARCHAR(255) NULL,
  type VARCHAR(255) NULL,
  message VARCHAR(255) NULL,
  PRIMARY KEY (id)
) ENGINE=INNODB DEFAULT CHARSET=utf8;

CREATE TABLE order_statistics (
  id BIGINT NOT NULL AUTO_INCREMENT,
  createdAt BIGINT NOT NULL,
  PRIMARY KEY (id)
) ENGINE=INNODB DEFAULT CHARSET=utf8;

CREATE TABLE spot_account_snapshots (
  id BIGINT NOT NULL AUTO_INCREMENT,
  createdAt BIGINT NOT NULL,
  userId BIGINT NOT NULL,
  currency VARCHAR(32) NOT NULL,
  balance DECIMAL(36,18) NOT NULL,
  snapshotAt BIGINT NOT NULL,
  PRIMARY KEY (id)
) ENGINE=INNODB DEFAULT CHARSET=utf8;

CREATE TABLE withdraw_audits (
  id BIGINT NOT NULL AUTO_INCREMENT,
  createdAt BIGINT NOT NULL,
  updatedAt BIGINT NOT NULL,
  version BIGINT NOT NULL,
  PRIMARY KEY (id)
) ENGINE=INNODB DEFAULT CHARSET=utf8;

-- the first root manager, so the back office can be entered; sign in as root@localhost with
-- password root_password and change it at /profile. passwd = hmacSha256(hmacSha256(password,
-- email), random), as ManagerManageController stores it:
INSERT INTO managers (createdAt, updatedAt, version, email, name, permissions, random, passwd)
VALUES (0, 0, 0, 'root@localhost', 'root', '*', 'RootManagerRandom001', '782e59f1b8218cda6b5f4c53bc8021c9f3bf8d34622b25f8ee55eb5958a2d0ce');
