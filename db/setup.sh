#!/usr/bin/env bash
# Create the database and its user, load the schema and add this machine's
# laboratory (its domain is this host's name) with the login user as its
# technician. Run as a MariaDB administrator (root): bash db/setup.sh
set -euo pipefail
cd "$(dirname "$0")/.."
mariadb <<SQL
drop database if exists domprodtest;
create database domprodtest;
create user if not exists 'domprodtest'@'localhost' identified by 'domprodtest';
grant all on domprodtest.* to 'domprodtest'@'localhost';
SQL
cat 002_domprodtest/src/main/sql/domprodtest.sql 001_db/src/main/sql/stftest.sql \
	004_stf/src/main/sql/domnames.sql | mariadb domprodtest
mariadb domprodtest <<SQL
insert into Laboratory values (1, 'Local', 'L', 1, 99999999, '$(hostname)');
insert into Technician values (1, 1, '${SUDO_USER:-$(id -un)}');
SQL
