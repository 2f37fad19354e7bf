// Stand-in for the commons backend, on this machine: only the three endpoints the app's jobs call.
//   GET  application/{appname}/        the app's record from data.json
//   POST auth/generate_access_token/   a known refresh token (header "refreshtoken") gets a new auth
//                                      token (a Firebase custom token signed with the secret shared
//                                      with the Firebase stand-in) and a new refresh token; else 401
//   POST payment/                      a valid auth token (header "authtoken"): the payment is stored
//                                      in memory and returned; else 401
// Usage: node server.js PORT SECRET
const http = require('http');
const crypto = require('crypto');
const data = require('./data.json');

const port = Number(process.argv[2]);
const secret = process.argv[3];
const usersByRefreshToken = new Map(data.users.map(u => [u.refreshToken, u.username]));
const usersByAuthToken = new Map();
const payments = [];

const base64url = text => Buffer.from(text).toString('base64url');

function firebaseCustomToken(username) {
    const header = base64url(JSON.stringify({alg: 'HS256', typ: 'JWT'}));
    const payload = base64url(JSON.stringify({v: 0, iat: Math.floor(Date.now() / 1000), d: {uid: username}}));
    const signature = crypto.createHmac('sha256', secret).update(header + '.' + payload).digest('base64url');
    return header + '.' + payload + '.' + signature;
}

function send(res, status, body) {
    res.writeHead(status, {'Content-Type': 'application/json'});
    res.end(JSON.stringify(body));
}

function route(req, body, res) {
    const app = req.method === 'GET' && req.url.match(/^\/application\/([^/]+)\/$/);
    if (app) {
        const application = data.applications[decodeURIComponent(app[1])];
        return application ? send(res, 200, {result: application}) : send(res, 404, {error: 'unknown application'});
    }
    if (req.method === 'POST' && req.url === '/auth/generate_access_token/') {
        const username = usersByRefreshToken.get(req.headers['refreshtoken']);
        if (!username) {
            return send(res, 401, {error: 'unknown refresh token'});
        }
        const token = firebaseCustomToken(username);
        const refreshToken = crypto.randomUUID();
        usersByAuthToken.set(token, username);
        usersByRefreshToken.set(refreshToken, username);
        return send(res, 200, {result: {token, expires: Date.now() + 24 * 3600 * 1000, refreshToken}});
    }
    if (req.method === 'POST' && req.url === '/payment/') {
        const username = usersByAuthToken.get(req.headers['authtoken']);
        if (!username) {
            return send(res, 401, {error: 'invalid auth token'});
        }
        const payment = Object.assign(JSON.parse(body), {username});
        payments.push(payment);
        console.log('payment stored: ' + JSON.stringify(payment));
        return send(res, 200, {result: payment});
    }
    send(res, 404, {error: 'not found'});
}

http.createServer((req, res) => {
    let body = '';
    req.on('data', chunk => body += chunk);
    req.on('end', () => route(req, body, res));
}).listen(port, '127.0.0.1', () => console.log('commons backend stand-in listening on ' + port));
