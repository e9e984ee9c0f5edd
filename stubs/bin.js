#!/usr/bin/env node
// Stand-in for the DSH runtime's lib/bin.js, used to run the app under Robolectric.
// It is NOT the real program: it only answers what the app calls (`--version` and
// `web --no-open --host H --port P [--patch FILE]`), serves a small token-protected page, an
// open-path action (/api/open?path=P&intent=I, 打开配置文件桥) and a bare WebSocket endpoint at
// /api/remote.mux, and prints the ready line the app waits for. A missing or wrong token gets 401.
// Plain Node (CommonJS); its only dependencies are the stand-ins of the three DSH packages that
// the app patches (stubs/dsh-*.js). build/make-bionic-bundle.sh copies them all into the bundle.
'use strict';
const http = require('http');
const crypto = require('crypto');
const fs = require('fs');
const path = require('path');

const VERSION = '0.0.0-stub';
// The bundle's bin/node stands in for the Android Node, whose process.platform is "android": the
// DSH packages are told that platform, so the android branch that the app's patch adds is what runs.
const PLATFORM = 'android';
const WS_GUID = '258EAFA5-E914-47DA-95CA-C5AB0DC11B65';
const fail = (msg, code) => { process.stderr.write('dsh: ' + msg + '\n'); process.exit(code || 1); };
const esc = (s) => String(s).replace(/[&<>"']/g, (c) => '&#' + c.charCodeAt(0) + ';');

// Reads the patch format the app writes (LaunchPatch): a YAML list of {id, name, config: {k: v}}.
function readPatch(file) {
  const entries = [];
  for (const raw of fs.readFileSync(file, 'utf8').split('\n')) {
    const line = raw.replace(/\s+#.*$/, '').replace(/^#.*$/, '');
    if (!line.trim()) continue;
    const m = /^(\s*)(- )?([\w-]+):\s*(.*)$/.exec(line);
    if (!m) throw new Error('cannot parse line: ' + raw);
    const key = m[3], val = m[4].replace(/^'(.*)'$|^"(.*)"$/, '$1$2');
    if (m[2]) entries.push({ config: {} });
    const cur = entries[entries.length - 1];
    if (!cur) throw new Error('expected a list entry before: ' + raw);
    if (m[1].length >= 4) cur.config[key] = /^-?\d+$/.test(val) ? Number(val) : val;
    else if (key !== 'config') cur[key] = val;
  }
  return entries;
}

async function web(argv) {
  const opt = { host: '127.0.0.1', port: 3080, open: true, patch: null };
  for (let i = 0; i < argv.length; i++) {
    const a = argv[i];
    const val = () => (i + 1 < argv.length ? argv[++i] : fail('missing value for ' + a, 2));
    if (a === '--no-open') opt.open = false;
    else if (a === '--host') opt.host = val();
    else if (a === '--port') opt.port = Number(val());
    else if (a === '--patch') opt.patch = val();
    else fail('web: unknown option ' + a, 2);
  }
  if (!Number.isInteger(opt.port) || opt.port < 0 || opt.port > 65535) fail('web: bad --port', 2);

  let patch = [];
  if (opt.patch) {
    try { patch = readPatch(opt.patch); } catch (e) { fail('cannot load patch ' + opt.patch + ': ' + e.message); }
  }
  // Loaded at start, as DSH does: a patch that broke one of them fails the launch.
  let nativeCommand, sessions;
  try {
    nativeCommand = require('@deepseek-ai/dsh-native-command/lib/index.js');
    sessions = require('@deepseek-ai/dsh-session-persistence-jsonl/lib/index.js');
    require('@deepseek-ai/dsh-attachment-local/lib/index.js');
  } catch (e) { fail('cannot load DSH packages: ' + e.message); }
  const heartbeatMs = patch.reduce((v, p) => p.config.websocketHeartbeatIntervalMs || v, 0);
  const home = process.env.HOME || require('os').homedir();
  const dshHome = process.env.DSH_HOME || path.join(home, '.dsh');
  const hasKey = !!(process.env.DEEPSEEK_API_KEY || '').trim();
  fs.mkdirSync(dshHome, { recursive: true });
  const sessionsDir = path.join(dshHome, 'web-stub-sessions');
  const last = (await sessions.loadCurrent(sessionsDir)).pop() || {};
  const state = { launches: (last.launches || 0) + 1, lastStartedAt: new Date().toISOString(), pid: process.pid };

  const token = crypto.randomBytes(24).toString('hex');
  const same = (t) => typeof t === 'string' && t.length === token.length
    && crypto.timingSafeEqual(Buffer.from(t), Buffer.from(token));
  const cookieToken = (req) => (/(?:^|;\s*)dsh_token=([^;]+)/.exec(req.headers.cookie || '') || [])[1];
  // The page sends its token in the query, the browser later as the cookie set with the page.
  const authorized = (req, url) => same(url.searchParams.get('token')) || same(cookieToken(req));

  const server = http.createServer((req, res) => {
    const url = new URL(req.url, 'http://x');
    const reply = (code, text) => { res.writeHead(code, { 'content-type': 'text/plain; charset=utf-8' }); res.end(text + '\n'); };
    if (url.pathname !== '/' && url.pathname !== '/api/open') return reply(404, 'not found');
    if (!authorized(req, url)) return reply(401, 'unauthorized: missing or wrong token');
    if (url.pathname === '/api/open') {
      const file = url.searchParams.get('path');
      if (!file) return reply(400, 'missing path');
      return nativeCommand.openPath(file, url.searchParams.get('intent') || 'default', PLATFORM)
        .then(() => reply(200, 'opened ' + file), (e) => reply(500, 'cannot open ' + file + ': ' + e.message));
    }
    const rows = [['version', VERSION + ' (stand-in)'], ['node', process.version], ['HOME', home], ['DSH_HOME', dshHome],
      ['cwd', process.cwd()], ['DeepSeek API key', hasKey ? 'configured' : 'not configured'],
      ['launches (from DSH_HOME sessions)', state.launches],
      ['patch', opt.patch ? opt.patch + ': ' + patch.map((p) => (p.name || p.id) + ' ' + JSON.stringify(p.config)).join('; ') : 'none']];
    res.writeHead(200, { 'content-type': 'text/html; charset=utf-8', 'cache-control': 'no-store',
      'set-cookie': 'dsh_token=' + token + '; Path=/; HttpOnly; SameSite=Strict' });
    res.end('<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
      + '<title>DSH web (stand-in)</title></head><body><h1>DSH web (stand-in)</h1><table>'
      + rows.map(([k, v]) => '<tr><th align="left">' + esc(k) + '</th><td>' + esc(v) + '</td></tr>').join('')
      + '</table></body></html>\n');
  });

  // /api/remote.mux: a bare WebSocket (handshake, ping/pong, close); it carries no protocol.
  server.on('upgrade', (req, sock) => {
    const url = new URL(req.url, 'http://x');
    const key = req.headers['sec-websocket-key'];
    if (url.pathname !== '/api/remote.mux' || !key) { sock.end('HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\n'); return; }
    if (!authorized(req, url)) { sock.end('HTTP/1.1 401 Unauthorized\r\nConnection: close\r\n\r\n'); return; }
    const accept = crypto.createHash('sha1').update(key + WS_GUID).digest('base64');
    sock.write('HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ' + accept + '\r\n\r\n');
    const frame = (op, body) => Buffer.concat([Buffer.from([0x80 | op, body.length]), body]); // control frames only (<126 bytes)
    const beat = heartbeatMs > 0 ? setInterval(() => sock.write(frame(0x9, Buffer.alloc(0))), heartbeatMs) : null;
    let buf = Buffer.alloc(0);
    sock.on('data', (d) => {
      buf = Buffer.concat([buf, d]);
      while (buf.length >= 2) {
        let len = buf[1] & 0x7f, off = 2;
        if (len === 126) { if (buf.length < 4) return; len = buf.readUInt16BE(2); off = 4; }
        else if (len === 127) { if (buf.length < 10) return; len = Number(buf.readBigUInt64BE(2)); off = 10; }
        const masked = buf[1] & 0x80, total = off + (masked ? 4 : 0) + len;
        if (buf.length < total) return;
        const body = Buffer.from(buf.subarray(total - len, total));
        if (masked) for (let i = 0; i < len; i++) body[i] ^= buf[off + (i & 3)];
        const op = buf[0] & 0x0f;
        buf = buf.subarray(total);
        if (op === 0x8) { sock.end(frame(0x8, body.subarray(0, 2))); return; }
        if (op === 0x9) sock.write(frame(0xa, body.subarray(0, 125)));
      }
    });
    sock.on('close', () => beat && clearInterval(beat));
    sock.on('error', () => sock.destroy());
  });

  server.on('error', (e) => fail('web: cannot listen on ' + opt.host + ':' + opt.port + ': ' + e.message));
  server.listen(opt.port, opt.host, async () => {
    state.port = server.address().port;
    try {
      await sessions.saveSession(sessionsDir, 'web-' + state.launches + '-' + process.pid, [state]);
    } catch (e) { fail('cannot save session state: ' + e.message); }
    process.stderr.write('dsh web (stand-in ' + VERSION + '): DSH_HOME=' + dshHome + ', API key '
      + (hasKey ? 'configured' : 'not configured') + ', patch ' + (opt.patch ? opt.patch + ' (' + patch.map((p) => p.id).join(', ') + ')' : 'none')
      + (opt.open ? ', not opening a browser (stand-in)' : '') + '\n');
    const shown = ['0.0.0.0', '::', 'localhost'].includes(opt.host) ? '127.0.0.1' : opt.host;
    process.stdout.write('dsh web: http://' + shown + ':' + state.port + '/?token=' + token + '\n');
  });
  for (const sig of ['SIGTERM', 'SIGINT']) process.on(sig, () => process.exit(0));
}

const argv = process.argv.slice(2);
if (argv[0] === '--version' || argv[0] === '-v' || argv[0] === 'version') process.stdout.write(VERSION + '\n');
else if (argv[0] === 'web') web(argv.slice(1)).catch((e) => fail('web: ' + e.message));
else fail('usage: dsh --version | dsh web --no-open --host H --port P [--patch FILE]', 2);
