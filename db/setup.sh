#!/usr/bin/env bash
# Create the database and its user, load the schema and add this machine's
# laboratory (its domain is this host's name) with the login user (under sudo,
# also the user running it) as its technicians. Drops the database first.
# Run as a MariaDB administrator (root): bash db/setup.sh
set -euo pipefail
cd "$(dirname "$0")/.."
mariadb <<SQL
drop database if exists domprodtest;
create database domprodtest;
create user if not exists 'domprodtest'@'localhost' identified by 'domprodtest';
grant all on domprodtest.* to 'domprodtest'@'localhost';
SQL
cat domprodtest/src/main/sql/domprodtest.sql db/src/main/sql/stftest.sql \
	stf/src/main/sql/domnames.sql | mariadb domprodtest
mariadb domprodtest <<SQL
insert into Laboratory values (1, 'Local', 'L', 1, 99999999, '$(hostname)');
insert into Technician values (1, 1, '${SUDO_USER:-$(id -un)}');
SQL
if [ -n "${SUDO_USER:-}" ] && [ "$SUDO_USER" != "$(id -un)" ]; then
	echo "insert into Technician values (2, 1, '$(id -un)');" | mariadb domprodtest
fi
