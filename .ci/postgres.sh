#!/usr/bin/env bash
# Makes sure a PostgreSQL server answers on 127.0.0.1:5432 and that the tests' login role and
# database exist. Safe to run more than once. Settings: PGTEST_USER, PGTEST_PASSWORD, PGTEST_DB.
set -euo pipefail
user=${PGTEST_USER:-backend}
password=${PGTEST_PASSWORD:-backend}
db=${PGTEST_DB:-backend}

if ! command -v pg_ctlcluster >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
version=$(ls /etc/postgresql | sort -V | tail -1)
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
  pg_ctlcluster --skip-systemctl-redirect "$version" main start
  for _ in $(seq 1 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
fi

as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -qAt $*"; }
if [ "$(as_postgres "-c \"select 1 from pg_roles where rolname = '$user'\"")" != 1 ]; then
  as_postgres "-c \"create role $user login password '$password'\""
else
  as_postgres "-c \"alter role $user login password '$password'\""
fi
if [ "$(as_postgres "-c \"select 1 from pg_database where datname = '$db'\"")" != 1 ]; then
  as_postgres "-c \"create database $db owner $user\""
fi
echo "postgres: $user@127.0.0.1:5432/$db ready"
