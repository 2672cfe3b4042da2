// Stand-in for the client libraries' Parse backend (XJ / Ips / Epath clients, jobs-and-formats.md section 4):
// the real parse-server (npm) on PostgreSQL, listening on http://127.0.0.1:1337/parse .
// Started by .ci/services; settings come from the environment:
//   PARSE_APP_ID (default ipsmap-test-app), PARSE_MASTER_KEY (default ipsmap-test-master),
//   PARSE_DATABASE_URI (default postgres://parse:parse@127.0.0.1:5432/parse), PARSE_PORT (default 1337).
// The SDKs find it through -Dparse.server.url=http://127.0.0.1:1337/parse -Dparse.app.id=ipsmap-test-app .
const { ParseServer } = require('parse-server');

const port = parseInt(process.env.PARSE_PORT || '1337', 10);
const appId = process.env.PARSE_APP_ID || 'ipsmap-test-app';

ParseServer.startApp({
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:5432/parse',
  appId,
  masterKey: process.env.PARSE_MASTER_KEY || 'ipsmap-test-master',
  masterKeyIps: ['127.0.0.1', '::1'],
  serverURL: `http://127.0.0.1:${port}/parse`,
  mountPath: '/parse',
  host: '127.0.0.1',
  port,
  // the SDK clients save Punch rows (a class the app creates from the client)
  allowClientClassCreation: true,
  logLevel: process.env.PARSE_LOG_LEVEL || 'warn',
  // log files outside the work tree
  logsFolder: process.env.PARSE_LOGS_FOLDER || '/tmp/ipsmap-services/parse-logs',
}).then(() => console.log(`parse-server ${appId} listening on http://127.0.0.1:${port}/parse`))
  .catch((e) => { console.error(e); process.exit(1); });
