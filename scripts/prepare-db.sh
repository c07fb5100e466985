#!/usr/bin/env bash
# Prepares the database that src/main/resources/database.properties names: starts the local
# PostgreSQL cluster if it is not running, creates the role and the database if they are absent,
# and applies src/main/resources/schema.sql as that role. Run as root.
set -e
cd "$(dirname "$0")/.."
props=src/main/resources/database.properties
setting() { sed -n "s/^$1=//p" "$props"; }
url=$(setting db.url); user=$(setting db.user); password=$(setting db.password)
hostport=${url#jdbc:postgresql://}; hostport=${hostport%%/*}
db=${url##*/}; db=${db%%\?*}
host=${hostport%%:*}; port=5432
case "$hostport" in *:*) port=${hostport##*:} ;; esac

version=$(ls /etc/postgresql | sort -n | tail -n 1)
if ! pg_lsclusters -h | grep -q "^$version main .* online"; then
    pg_ctlcluster --skip-systemctl-redirect "$version" main start
fi

runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -p "$port" -d postgres \
    -v user="$user" -v password="$password" -v db="$db" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'password')
    WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
    WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'db') \gexec
SQL

PGPASSWORD="$password" PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h "$host" -p "$port" -U "$user" -d "$db" -f src/main/resources/schema.sql
