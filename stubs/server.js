// Stand-in backend for local runs and tests: NOT the real service. It keeps a registry of screens in
// memory and answers the player's provisioning request, serves media files from a folder, speaks
// Socket.IO with the player, and has operator endpoints that stand in for the web portal where a
// person pairs a screen and assigns content.
//
// Usage: node stubs/server.js [port] [media folder]
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 3457);
const mediaDir = path.resolve(process.argv[3] || path.join(__dirname, 'media'));
fs.mkdirSync(mediaDir, { recursive: true });

const screens = new Map(); // device id -> screen

function byPairCode(code) {
  return [...screens.values()].find((s) => s.pairCode === code);
}

function freshPairCode() {
  let code;
  do {
    code = crypto.randomBytes(3).toString('hex').toUpperCase();
  } while (byPairCode(code));
  return code;
}

function findScreen(key) {
  return screens.get(key) || byPairCode(key);
}

// A media file name becomes an absolute URL of this server; a URL stays as it is.
function mediaUrl(req, nameOrUrl) {
  if (/^https?:\/\//.test(nameOrUrl)) return nameOrUrl;
  return `http://${req.headers.host}/media/${encodeURIComponent(nameOrUrl)}`;
}

function provisioningAnswer(req, screen) {
  if (!screen.isPaired) return { screen: { isPaired: false, pairCode: screen.pairCode } };
  const assetsList = screen.playlist.files.map((file) => ({ url: mediaUrl(req, file), name: file }));
  const assetsListChecksum = crypto.createHash('sha256')
    .update(JSON.stringify(assetsList.map((a) => a.url))).digest('hex');
  const answer = {
    screen: {
      name: screen.name,
      isPaired: true,
      pairCode: screen.pairCode,
      playlist: { _id: screen.playlist._id, name: screen.playlist.name },
      assetsListChecksum,
    },
    assetsList,
    assetsListChecksum,
  };
  if (screen.radio) {
    answer.screen.radio = { name: screen.radio.name, url: screen.radio.url && mediaUrl(req, screen.radio.url) };
  }
  if (screen.overlaySettings) {
    const overlay = { ...screen.overlaySettings };
    if (overlay.bugUrl) overlay.bugUrl = mediaUrl(req, overlay.bugUrl);
    answer.overlaySettings = overlay;
  }
  return answer;
}

function playlistFrom(body) {
  const playlist = body.playlist || {};
  return {
    _id: crypto.createHash('sha1').update(`${playlist.name}:${(playlist.files || []).join(',')}`).digest('hex').slice(0, 24),
    name: playlist.name || '',
    files: playlist.files || [],
  };
}

function radioFrom(radio) {
  if (radio === undefined || radio === null) return null;
  return typeof radio === 'string' ? { name: radio, url: radio } : { name: radio.name || '', url: radio.url || '' };
}

function screenView(screen) {
  return {
    id: screen.id,
    pairCode: screen.pairCode,
    isPaired: screen.isPaired,
    name: screen.name,
    playlist: screen.playlist,
    radio: screen.radio,
    overlaySettings: screen.overlaySettings,
    connected: io.sockets.adapter.rooms.has(screen.id),
    lastAuthorization: screen.authorizations[screen.authorizations.length - 1],
    authorizations: screen.authorizations,
    lastHeartbeat: screen.lastHeartbeat,
    heartbeatCount: screen.heartbeatCount,
    filesDeleted: screen.filesDeleted,
  };
}

function send(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function readJson(req) {
  return new Promise((resolve, reject) => {
    let data = '';
    req.on('data', (chunk) => { data += chunk; });
    req.on('end', () => {
      try { resolve(data ? JSON.parse(data) : {}); } catch (e) { reject(e); }
    });
  });
}

async function operator(req, res, parts) {
  // POST /operator/pair {pairCode, name, playlist: {name, files}, radio?, overlaySettings?}
  if (req.method === 'POST' && parts[1] === 'pair') {
    const body = await readJson(req);
    const screen = byPairCode(body.pairCode);
    if (!screen) return send(res, 404, { error: `no screen with pair code ${body.pairCode}` });
    Object.assign(screen, {
      isPaired: true,
      name: body.name || screen.pairCode,
      playlist: playlistFrom(body),
      radio: radioFrom(body.radio),
      overlaySettings: body.overlaySettings || null,
    });
    io.to(screen.id).emit('RESET_PLAYLIST');
    return send(res, 200, screenView(screen));
  }
  if (req.method === 'GET' && parts.length === 2 && parts[1] === 'screens') {
    return send(res, 200, [...screens.values()].map(screenView));
  }
  const screen = parts[1] === 'screens' && findScreen(decodeURIComponent(parts[2] || ''));
  if (!screen) return send(res, 404, { error: 'no such screen' });
  const action = parts[3];
  if (req.method === 'GET' && !action) return send(res, 200, screenView(screen));
  if (req.method !== 'POST') return send(res, 405, { error: 'method not allowed' });
  const body = await readJson(req);
  if (action === 'playlist') {
    // {playlist: {name, files}}
    screen.playlist = playlistFrom(body);
    io.to(screen.id).emit('RESET_PLAYLIST');
  } else if (action === 'radio') {
    // {radio: file name, URL, {name, url} or null}
    screen.radio = radioFrom(body.radio);
    io.to(screen.id).emit('RESET_RADIO');
  } else if (action === 'overlay') {
    // {overlaySettings: {showClock, showBug, bugUrl}}
    screen.overlaySettings = body.overlaySettings || null;
    io.to(screen.id).emit('RESET_PLAYLIST');
  } else if (action === 'heartbeat') {
    io.to(screen.id).emit('REQUEST_HEART_BEAT');
  } else if (action === 'delete') {
    // {files: ["a.mp4", ...]}; sent to the screen as it is given
    io.to(screen.id).emit('DELETE_FILES', body.files);
  } else {
    return send(res, 404, { error: `unknown action ${action}` });
  }
  return send(res, 200, screenView(screen));
}

const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://localhost');
  const parts = url.pathname.split('/').filter(Boolean);
  try {
    if (req.method === 'GET' && parts[0] === 'kundoPlayer' && parts[1] === 'screenByIdentifier' && parts[2]) {
      const id = decodeURIComponent(parts[2]);
      let screen = screens.get(id);
      if (!screen) {
        screen = { id, pairCode: freshPairCode(), isPaired: false, heartbeatCount: 0, filesDeleted: [], authorizations: [] };
        screens.set(id, screen);
        console.log(`screen ${id} registered with pair code ${screen.pairCode}`);
      }
      screen.authorizations.push(req.headers.authorization || null);
      return send(res, 200, provisioningAnswer(req, screen));
    }
    if (req.method === 'GET' && parts[0] === 'media' && parts[1]) {
      const file = path.join(mediaDir, path.basename(decodeURIComponent(parts[1])));
      if (!fs.existsSync(file)) return send(res, 404, { error: 'no such media file' });
      res.writeHead(200, { 'Content-Length': fs.statSync(file).size });
      return fs.createReadStream(file).pipe(res);
    }
    if (parts[0] === 'operator') return await operator(req, res, parts);
    return send(res, 404, { error: 'not found' });
  } catch (e) {
    return send(res, 400, { error: e.message });
  }
});

const io = new Server(server);
io.on('connection', (socket) => {
  const id = socket.handshake.headers.mid;
  socket.join(id);
  console.log(`screen ${id} connected`);
  socket.on('HEART_BEAT', (payload) => {
    const screen = screens.get(id);
    if (screen) {
      screen.lastHeartbeat = payload;
      screen.heartbeatCount += 1;
    }
  });
  socket.on('FILES_DELETED', (payload) => {
    const screen = screens.get(id);
    if (screen) screen.filesDeleted.push(payload);
  });
});

server.on('error', (e) => {
  if (e.code !== 'EADDRINUSE') throw e;
  console.log(`stand-in backend: port ${port} is taken, the one running there serves`);
  process.exit(0);
});
server.listen(port, '127.0.0.1', () => console.log(`stand-in backend on http://127.0.0.1:${port}, media from ${mediaDir}`));
