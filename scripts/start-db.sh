#!/usr/bin/env bash
# Installs MariaDB if it is missing, starts it on localhost and creates the database and user that
# development.connection in config/database.properties names. Runs as root.
set -eu
cd "$(dirname "$0")/.."
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
service mariadb start
IFS=: read -r _ host port db user pass <<< "$(sed -n 's/^development\.connection=//p' config/database.properties)"
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$db\`;
  CREATE USER IF NOT EXISTS '$user'@'$host' IDENTIFIED BY '$pass';
  GRANT ALL ON \`$db\`.* TO '$user'@'$host';"
