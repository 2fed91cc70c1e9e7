#!/bin/bash
# Sets up the PostgreSQL database hp that Table23 and select read: installs Debian's postgresql
# where it is missing, starts the server, creates the role dbuser and the database hp owned by it,
# and loads the schema. Run as root; safe to run again.
set -e
cd "$(dirname "$0")"
if ! command -v pg_ctlcluster >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start
runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q <<'SQL'
SELECT 'CREATE ROLE dbuser LOGIN PASSWORD ''PASSWORD''' WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'dbuser')\gexec
SELECT 'CREATE DATABASE hp OWNER dbuser' WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'hp')\gexec
SQL
PGPASSWORD=PASSWORD psql -h localhost -U dbuser -d hp -v ON_ERROR_STOP=1 -q -f src/main/sql/hp_account.sql
