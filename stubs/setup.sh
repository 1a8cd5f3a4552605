#!/bin/bash
# Stand-in hosts for trying AesDesTool here: installs PostgreSQL when it is missing and starts it,
# creates the login role and database that the sample infopw names (reporter, password rep0rter,
# connect string localhost.reporter), reloads the tables of repository.sql and lays a fresh copy
# of the sample installation at target/infohome. Runs as root.
set -e
cd "$(dirname "$0")/.."
if [ -z "$(pg_lsclusters -h 2>/dev/null)" ]; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
if ! pg_isready -q -h localhost; then
    # a socket lock left by a server that no longer runs stops the start
    rm -f /var/run/postgresql/.s.PGSQL.*
    pg_ctlcluster $(pg_lsclusters -h | head -1 | cut -d' ' -f1,2) start
fi
PGSU="runuser -u postgres -- psql -X -q -t -A"
$PGSU -c "select 1 from pg_roles where rolname = 'reporter'" | grep -q 1 ||
    $PGSU -c "create role reporter"
$PGSU -c "alter role reporter login password 'rep0rter'"
$PGSU -c "select 1 from pg_database where datname = 'reporter'" | grep -q 1 ||
    $PGSU -c "create database reporter owner reporter"
PGPASSWORD=rep0rter psql -X -q -h localhost -U reporter -d reporter -v ON_ERROR_STOP=1 -f stubs/repository.sql
rm -rf target/infohome
mkdir -p target
cp -a stubs/infohome target/infohome
