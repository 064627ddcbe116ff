#!/usr/bin/env bash
# Installs (where missing) and starts what the tests and the example need: PostgreSQL on port 5432 with the
# database, user and password "emails" and the fuzzystrmatch extension, and dnsmasq on 127.0.0.1:5353, which
# answers only from its own records. Safe to run again.
set -euo pipefail

missing=()
command -v pg_ctlcluster >/dev/null || missing+=(postgresql postgresql-contrib)
command -v dnsmasq >/dev/null || missing+=(dnsmasq-base)
if ((${#missing[@]})); then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends "${missing[@]}"
fi

# PostgreSQL: the cluster that the package made, started on port 5432.
read -r version cluster < <(pg_lsclusters -h | awk '{print $1, $2; exit}') || true
if [[ -z ${version:-} ]]; then
  version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
  cluster=main
  pg_createcluster "$version" "$cluster" --port=5432
fi
pg_ctlcluster "$version" "$cluster" start || pg_lsclusters -h | grep -q online
as_postgres() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
for _ in $(seq 30); do as_postgres "-c 'select 1'" >/dev/null 2>&1 && break; sleep 1; done
[[ $(as_postgres "-c \"select count(*) from pg_roles where rolname = 'emails'\"") == 1 ]] ||
  as_postgres "-c \"create user emails password 'emails'\""
[[ $(as_postgres "-c \"select count(*) from pg_database where datname = 'emails'\"") == 1 ]] ||
  as_postgres "-c 'create database emails owner emails'"
as_postgres "-d emails -c 'create extension if not exists fuzzystrmatch'"

# dnsmasq: never forwards and reads no hosts file; a name without a record here gets no MX record.
pidfile=/tmp/emails-dnsmasq.pid
if [[ -f $pidfile ]] && kill "$(cat "$pidfile")" 2>/dev/null; then sleep 1; fi
dnsmasq --port=5353 --listen-address=127.0.0.1 --bind-interfaces --no-resolv --no-hosts --local=/#/ \
  --user=root --pid-file="$pidfile" \
  --mx-host=mx-ok.test,mail.mx-ok.test,10 --mx-host=mx-other.test,mail.mx-other.test,10
echo "services: PostgreSQL $version/$cluster on port 5432, dnsmasq on 127.0.0.1:5353"
