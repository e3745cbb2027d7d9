// Test helper: runs a page script from MainActivity.kt in a jsdom window the way
// MainActivity injects it: window.__DRARELIA_CODE__ first, then the script, with a fake
// AndroidBridge that records its calls and a fake fetch that answers like the site.
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM, VirtualConsole } = require('jsdom');

const source = fs.readFileSync(
  path.join(__dirname, '../../main/java/com/drarelia/gptchat/MainActivity.kt'), 'utf8');

// The very text of a constant: the Kotlin raw string after `private const val NAME =`.
function script(name) {
  const m = source.match(new RegExp('private const val ' + name + ' =\\s*"""([\\s\\S]*?)"""'));
  if (!m) throw new Error('no script ' + name);
  return m[1];
}

// site(url, init) answers each fetch that is not a data: URL: { json } or { bytes, type }.
async function openPage({ scriptName, code = 'ABC123', html = '', stored = {}, site = () => ({ status: 404, json: {} }) }) {
  let closed = false;
  const virtualConsole = new VirtualConsole().forwardTo(console, { jsdomErrors: 'none' });
  virtualConsole.on('jsdomError', (e) => { if (!closed) console.error(e.cause ? e.cause.stack : e.message); });
  const dom = new JSDOM('<!DOCTYPE html><html><head></head><body>' + html + '</body></html>',
    { url: 'https://chatgpt.com/', runScripts: 'outside-only', pretendToBeVisual: true, virtualConsole });
  const window = dom.window;
  const calls = [];
  const storage = { ...stored };
  const requests = [];
  window.AndroidBridge = {
    saveBase64File: (...a) => calls.push(['saveBase64File', ...a]),
    shareBase64File: (...a) => calls.push(['shareBase64File', ...a]),
    shareText: (...a) => calls.push(['shareText', ...a]),
    downloadError: (...a) => calls.push(['downloadError', ...a]),
    sltGet: (k) => storage[k] || '',
    sltSet: (k, v) => { storage[k] = v; calls.push(['sltSet', k, v]); },
    sltPush: (...a) => calls.push(['sltPush', ...a]),
  };
  // jsdom has no fetch API: Node's Response/Request stand in, with blobs made as jsdom's own.
  window.Response = Response;
  window.Request = Request;
  window.fetch = async (input, init) => {
    const url = String(input);
    let res;
    if (url.startsWith('data:')) {
      res = await fetch(url);
    } else {
      requests.push({ url, method: (init && init.method) || 'GET', body: init && init.body ? JSON.parse(init.body) : null });
      const a = site(url, init);
      res = a.bytes
        ? new Response(a.bytes, { headers: { 'content-type': a.type } })
        : new Response(JSON.stringify(a.json), { status: a.status || 200, headers: { 'content-type': 'application/json' } });
    }
    const type = res.headers.get('content-type') || '';
    res.blob = async () => new window.Blob([Buffer.from(await res.clone().arrayBuffer())], { type });
    return res;
  };
  // Injected as on onPageFinished, once the page has loaded.
  if (window.document.readyState !== 'complete') await new Promise((r) => window.addEventListener('load', r));
  window.__DRARELIA_CODE__ = code;
  window.eval(script(scriptName));
  return { window, document: window.document, calls, storage, requests, close };
  // close() fires the scripts' MutationObservers on a document being torn down: what they then
  // report is not the test's, and the animation frames they ask for would fail after close.
  function close() { closed = true; window.requestAnimationFrame = () => 0; window.close(); }
}

const sleep = (ms) => new Promise((r) => setTimeout(r, ms));

// Waits until check() returns something truthy, and returns it.
async function until(check, ms = 2000) {
  for (const end = Date.now() + ms; Date.now() < end; await sleep(10)) {
    const v = check();
    if (v) return v;
  }
  throw new Error('timed out waiting for ' + check);
}

const hidden = (el) => el.style.getPropertyValue('display') === 'none';

module.exports = { openPage, sleep, until, hidden };
