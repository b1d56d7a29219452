// Local stand-in for the hosts the Seating app names, one express app on 127.0.0.1:1337 (start/stop:
// stubs/backend.sh):
//   /parse   parse-server (in place of the hosted Parse backend of Seating.java) on local PostgreSQL +
//            PostGIS; appId/clientKey are the app's own placeholders, masterKey "seating-master-key".
//   /paypal  PayPal Adaptive Payments stand-in (billing): Pay, the payment page, PaymentDetails.
//   /places  Google Places Autocomplete stand-in: predictions from the ADDRESSES list below.
//   /assets  the info pages the app opens at Utils.linkAssetsWebview + "<page>.php?lang=..".
// Password-reset mails are appended to data/mails.log (one JSON object a line); pushes are accepted
// and only logged.
//
// PayPal payments: one file a pay key, data/paypal/<payKey>.json, written by Pay:
//   {"payKey":"AP-...","status":"CREATED","actionType":"PAY","currencyCode":"EUR",
//    "receiverList":{"receiver":[{"amount":"30.00","email":"host@example.com"}]},
//    "returnUrl":"...","cancelUrl":"...","memo":"..."}
// Nothing here ever changes "status": payments stay unpaid. Only test code marks one paid, by
// rewriting "status" in the file (PayPalPaymentActivity takes "INCOMPLETE" as paid); PaymentDetails
// reads the file again on every call.
const express = require('express');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // parse-server logs to stdout (data/server.log) only, no ./logs
const { ParseServer } = require('parse-server');

const PORT = 1337;
const BASE = `http://127.0.0.1:${PORT}`;
const DATA = path.join(__dirname, 'data');
const PAYPAL = path.join(DATA, 'paypal');
fs.mkdirSync(PAYPAL, { recursive: true });

// oauth2: our checks go over parse-server's generic adapter, not its own Twitter one, which calls Twitter.
const acceptId = { oauth2: true, module: path.join(__dirname, 'auth.js') };
const FSFilesAdapter = require('@parse/fs-files-adapter');
const api = new ParseServer({
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'seating-master-key',
  databaseURI: 'postgres://seating:seating@127.0.0.1:5432/seating',
  serverURL: `${BASE}/parse`,
  publicServerURL: `${BASE}/parse`,
  appName: 'Seating',
  cloud: path.join(__dirname, 'cloud/main.js'),
  allowClientClassCreation: true,
  filesAdapter: new FSFilesAdapter(), // uploaded files are kept under stubs/backend/files/
  enforcePrivateUsers: false, // the app shows other users' names, avatars and ratings
  auth: { facebook: acceptId, twitter: acceptId },
  emailAdapter: {
    sendMail: async ({ to, subject, text }) =>
      fs.appendFileSync(path.join(DATA, 'mails.log'), JSON.stringify({ date: new Date(), to, subject, text }) + '\n'),
  },
  push: {
    adapter: {
      getValidPushTypes: () => ['android', 'ios'],
      send: async (body, installations) => {
        console.log('push', JSON.stringify(body.data), 'to', installations.length, 'installations');
        return installations.map(device => ({ device, transmitted: true }));
      },
    },
  },
});

const esc = s => String(s).replace(/[&<>"']/g, c => `&#${c.charCodeAt(0)};`);
const page = (title, body) => `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${esc(title)}</title></head>` +
  `<body><h1>${esc(title)}</h1>${body}</body></html>`;

// ---- PayPal Adaptive Payments ----
const paypal = express.Router();
// PayPalPaymentActivity posts JSON without a JSON content type, so every body is read as text.
paypal.use(express.text({ type: () => true }));
const envelope = ack => ({ timestamp: new Date().toISOString(), ack, correlationId: crypto.randomBytes(6).toString('hex'), build: 'local' });
const failure = (res, message) => res.json({ responseEnvelope: envelope('Failure'), error: [{ errorId: '580001', severity: 'Error', message }] });
const payFile = key => /^AP-[A-Z0-9]+$/.test(key || '') && path.join(PAYPAL, key + '.json');
const readPayment = key => {
  const file = payFile(key);
  return file && fs.existsSync(file) ? JSON.parse(fs.readFileSync(file, 'utf8')) : null;
};
const body = req => { try { return JSON.parse(req.body || '{}'); } catch (e) { return null; } };

paypal.post('/AdaptivePayments/Pay', (req, res) => {
  const b = body(req);
  const receivers = b && b.receiverList && b.receiverList.receiver;
  if (!Array.isArray(receivers) || !receivers.length || !b.currencyCode) return failure(res, 'Invalid request: receiverList and currencyCode are required');
  if (receivers.some(r => !r.email || !(Number(r.amount) > 0))) return failure(res, 'Invalid request: each receiver needs an email and a positive amount');
  const payKey = 'AP-' + crypto.randomBytes(9).toString('hex').toUpperCase();
  const payment = { payKey, status: 'CREATED', actionType: b.actionType || 'PAY', currencyCode: b.currencyCode,
    receiverList: { receiver: receivers }, returnUrl: b.returnUrl, cancelUrl: b.cancelUrl, memo: b.memo };
  fs.writeFileSync(payFile(payKey), JSON.stringify(payment, null, 1));
  res.json({ responseEnvelope: envelope('Success'), payKey, paymentExecStatus: 'CREATED' });
});

paypal.post('/AdaptivePayments/PaymentDetails', (req, res) => {
  const b = body(req);
  const p = b && readPayment(b.payKey);
  if (!p) return failure(res, 'Invalid request parameter: payKey');
  const { receiverList, ...details } = p;
  res.json({ responseEnvelope: envelope('Success'), ...details,
    paymentInfoList: { paymentInfo: receiverList.receiver.map(receiver => ({ receiver })) } });
});

paypal.get('/webapps/adaptivepayment/flow/pay', (req, res) => {
  const p = readPayment(req.query.paykey);
  if (!p) return res.status(404).send(page('Payment not found', '<p>Unknown pay key.</p>'));
  const rows = p.receiverList.receiver.map(r => `<li>${esc(r.amount)} ${esc(p.currencyCode)} to ${esc(r.email)}</li>`).join('');
  const total = p.receiverList.receiver.reduce((t, r) => t + Number(r.amount), 0).toFixed(2);
  res.send(page('PayPal payment', `<p>Total: <b id="amount">${total} ${esc(p.currencyCode)}</b></p><ul>${rows}</ul>` +
    `<p>Status: ${esc(p.status)}</p><a id="close" href="closewindow?paykey=${esc(p.payKey)}">Close</a>`));
});
paypal.get('/webapps/adaptivepayment/flow/closewindow', (req, res) => res.send(page('PayPal payment', '<p>You can close this window.</p>')));

// ---- Google Places Autocomplete ----
const ADDRESSES = [
  ['it', 'Via Dante, 12, Milano, MI, Italia'],
  ['it', 'Via Verdi, 25, Torino, TO, Italia'],
  ['it', 'Via Roma, 10, Palermo, PA, Italia'],
  ['it', 'Via del Corso, 101, Roma, RM, Italia'],
  ['it', 'Piazza San Marco, 1, Venezia, VE, Italia'],
  ['it', 'Via Toledo, 256, Napoli, NA, Italia'],
  ['it', 'Via Tornabuoni, 3, Firenze, FI, Italia'],
  ['it', 'Via Garibaldi, 7, Genova, GE, Italia'],
  ['fr', '99 Rue de Rivoli, Paris, France'],
  ['fr', '12 Rue de la République, Lyon, France'],
  ['de', 'Unter den Linden 77, Berlin, Deutschland'],
  ['de', 'Marienplatz 8, München, Deutschland'],
  ['gb', '221B Baker Street, London, UK'],
  ['es', 'Calle de Alcalá, 42, Madrid, España'],
];
const places = express.Router();
places.get('/maps/api/place/autocomplete/json', (req, res) => {
  const { input, key, components } = req.query;
  if (!key) return res.json({ predictions: [], status: 'REQUEST_DENIED', error_message: 'You must use an API key.' });
  if (!input) return res.json({ predictions: [], status: 'INVALID_REQUEST' });
  const countries = (components || '').split('|').filter(c => c.startsWith('country:')).map(c => c.slice(8).toLowerCase());
  const words = input.toLowerCase().split(/[\s,]+/).filter(Boolean);
  const predictions = ADDRESSES
    .filter(([country, d]) => (!countries.length || countries.includes(country)) && words.every(w => d.toLowerCase().includes(w)))
    .slice(0, 5)
    .map(([, description]) => {
      let offset = 0;
      const terms = description.split(', ').map(value => { const t = { offset, value }; offset += value.length + 2; return t; });
      return { description, place_id: crypto.createHash('sha1').update(description).digest('hex'), terms, types: ['street_address'] };
    });
  res.json({ predictions, status: predictions.length ? 'OK' : 'ZERO_RESULTS' });
});

// ---- info pages ----
const PAGES = { tos: 'Terms of service', privacy: 'Privacy policy', guide: 'Guide', ethics: 'Ethics', help: 'Help' };
const assets = express.Router();
assets.get('/:name.php', (req, res) => {
  const title = PAGES[req.params.name];
  if (!title) return res.status(404).send(page('Not found', ''));
  res.send(page(title, `<p>Seating ${esc(title.toLowerCase())} (${esc(req.query.lang || 'en')}).</p>`));
});

// ---- seed data, inserted only into empty classes ----
const names = (name, nameIT, nameFR, nameDE) => ({ name, nameIT, nameFR, nameDE });
const SEED = {
  Country: [
    { code: 'it', vat: '22', enabled: true, ...names('Italy', 'Italia', 'Italie', 'Italien') },
    { code: 'fr', vat: '20', enabled: true, ...names('France', 'Francia', 'France', 'Frankreich') },
    { code: 'de', vat: '19', enabled: true, ...names('Germany', 'Germania', 'Allemagne', 'Deutschland') },
    { code: 'es', vat: '21', enabled: true, ...names('Spain', 'Spagna', 'Espagne', 'Spanien') },
    { code: 'gb', vat: '20', enabled: true, ...names('United Kingdom', 'Regno Unito', 'Royaume-Uni', 'Vereinigtes Königreich') },
  ],
  Currency: [{ code: 'EUR', symbol: '€', ranges: [0, 10, 20, 30, 40, 50], isDefault: true, ...names('Euro', 'Euro', 'Euro', 'Euro') }],
  Language: [
    { code: 'it', ...names('Italian', 'Italiano', 'Italien', 'Italienisch') },
    { code: 'en', ...names('English', 'Inglese', 'Anglais', 'Englisch') },
    { code: 'fr', ...names('French', 'Francese', 'Français', 'Französisch') },
    { code: 'de', ...names('German', 'Tedesco', 'Allemand', 'Deutsch') },
  ],
  Type: [
    names('Dinner', 'Cena', 'Dîner', 'Abendessen'), names('Lunch', 'Pranzo', 'Déjeuner', 'Mittagessen'),
    names('Brunch', 'Brunch', 'Brunch', 'Brunch'), names('Aperitif', 'Aperitivo', 'Apéritif', 'Aperitif'),
    names('Vegetarian', 'Vegetariano', 'Végétarien', 'Vegetarisch'),
  ].map((t, order) => ({ ...t, order, description: t.name })),
  Allergen: [
    names('Gluten', 'Glutine', 'Gluten', 'Gluten'), names('Crustaceans', 'Crostacei', 'Crustacés', 'Krebstiere'),
    names('Eggs', 'Uova', 'Œufs', 'Eier'), names('Fish', 'Pesce', 'Poisson', 'Fisch'),
    names('Peanuts', 'Arachidi', 'Arachides', 'Erdnüsse'), names('Soy', 'Soia', 'Soja', 'Soja'),
    names('Milk', 'Latte', 'Lait', 'Milch'), names('Nuts', 'Frutta a guscio', 'Fruits à coque', 'Schalenfrüchte'),
    names('Celery', 'Sedano', 'Céleri', 'Sellerie'), names('Mustard', 'Senape', 'Moutarde', 'Senf'),
    names('Sesame', 'Sesamo', 'Sésame', 'Sesam'), names('Sulphites', 'Solfiti', 'Sulfites', 'Sulfite'),
    names('Lupin', 'Lupini', 'Lupin', 'Lupinen'), names('Molluscs', 'Molluschi', 'Mollusques', 'Weichtiere'),
  ].map((a, order) => ({ ...a, order, description: a.name })),
};

async function seed() {
  const master = { useMasterKey: true };
  for (const [cls, rows] of Object.entries(SEED)) {
    if (await new Parse.Query(cls).first(master)) continue; // count() of a whole table is Postgres' estimate, 0 until analysed
    const acl = new Parse.ACL();
    acl.setPublicReadAccess(true);
    await Parse.Object.saveAll(rows.map(r => { const o = new Parse.Object(cls, r); o.setACL(acl); return o; }), master);
  }
}

(async () => {
  await api.start();
  const app = express();
  app.use('/parse', api.app); // api.app also routes this process's own Parse calls (seed) straight to the server
  app.use('/paypal', paypal);
  app.use('/places', places);
  app.use('/assets', assets);
  await seed();
  app.listen(PORT, '127.0.0.1', () => console.log(`backend listening on ${BASE}`));
})().catch(e => { console.error(e); process.exit(1); });
