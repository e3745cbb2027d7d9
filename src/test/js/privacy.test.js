const test = require('node:test');
const assert = require('node:assert');
const { openPage, sleep, until, hidden } = require('./page');

const KNOWN = '11111111-1111-1111-1111-111111111111';
const MINE = '22222222-2222-2222-2222-222222222222';
const OTHER = '33333333-3333-3333-3333-333333333333';
const pushes = (page) => page.calls.filter((c) => c[0] === 'sltPush');
const getJson = async (page, url, init) => (await page.window.fetch(url, init)).json();

test('PRIVACY_SCRIPT keeps only the code\'s chats in the list, saves their ids and pushes them at start', async (t) => {
  const page = await openPage({
    scriptName: 'PRIVACY_SCRIPT',
    stored: { ABC123_c: JSON.stringify([KNOWN]) },
    site: () => ({ json: { total: 250, items: [
      { id: MINE, title: '[ABC123] Mío' }, { id: OTHER, title: 'Ajeno' }, { id: KNOWN, title: 'Conocido' }] } }),
  });
  t.after(page.close);
  const d = await getJson(page, '/backend-api/conversations?offset=0&limit=28');
  assert.strictEqual(page.requests[0].url, 'https://chatgpt.com/backend-api/conversations?offset=0&limit=100');
  assert.deepStrictEqual(d.items, [{ id: MINE, title: 'Mío' }, { id: KNOWN, title: 'Conocido' }]);
  assert.strictEqual(d.total, 250, 'later pages of the shared account still load');
  assert.deepStrictEqual(JSON.parse(page.storage.ABC123_c).sort(), [KNOWN, MINE]);
  assert.deepStrictEqual(pushes(page), []);

  await sleep(3100);
  assert.deepStrictEqual(pushes(page).map((c) => c[2]).sort(), [KNOWN, MINE]);
  assert.match(page.document.body.textContent, /Crea un Proyecto/);
  assert.strictEqual(page.storage.toast_v1, '1');
});

test('PRIVACY_SCRIPT prefixes new titles on the way out and pushes the new items', async (t) => {
  const page = await openPage({
    scriptName: 'PRIVACY_SCRIPT',
    site: (url, init) => {
      const body = JSON.parse(init.body);
      if (url.endsWith('/conversation/' + MINE)) return { json: { id: MINE, title: body.title } };
      if (url.endsWith('/projects')) return { json: { id: 'g-p-abc123', name: body.name } };
      return { json: { conversation_id: OTHER } };
    },
  });
  t.after(page.close);
  const renamed = await getJson(page, '/backend-api/conversation/' + MINE, { method: 'PATCH', body: JSON.stringify({ title: 'Hola' }) });
  const project = await getJson(page, '/backend-api/projects', { method: 'POST', body: JSON.stringify({ name: 'Tesis' }) });
  await getJson(page, '/backend-api/conversation', { method: 'POST', body: JSON.stringify({ action: 'next' }) });
  await getJson(page, '/backend-api/conversation/' + MINE, { method: 'PATCH', body: JSON.stringify({ title: '[ABC123] Chau' }) });

  assert.deepStrictEqual(page.requests.map((r) => r.body.title || r.body.name || null),
    ['[ABC123] Hola', '[ABC123] Tesis', null, '[ABC123] Chau']);
  assert.strictEqual(renamed.title, 'Hola');
  assert.strictEqual(project.name, 'Tesis');
  assert.deepStrictEqual(pushes(page), [
    ['sltPush', 'conversation', MINE, 'Hola'],
    ['sltPush', 'project', 'g-p-abc123', 'Tesis'],
    ['sltPush', 'conversation', OTHER, ''],
  ]);
});

test('PRIVACY_SCRIPT filters project lists by prefix or known id', async (t) => {
  const page = await openPage({
    scriptName: 'PRIVACY_SCRIPT',
    stored: { ABC123_p: JSON.stringify(['g-p-known1']) },
    site: () => ({ json: { items: [
      { id: 'g-p-mine11', name: '[ABC123] Tesis' }, { id: 'g-p-other1', name: 'Ajeno' }, { id: 'g-p-known1', name: 'Viejo' }] } }),
  });
  t.after(page.close);
  const d = await getJson(page, '/backend-api/projects?limit=20');
  assert.deepStrictEqual(d.items, [{ id: 'g-p-mine11', name: 'Tesis' }, { id: 'g-p-known1', name: 'Viejo' }]);
  assert.deepStrictEqual(JSON.parse(page.storage.ABC123_p).sort(), ['g-p-known1', 'g-p-mine11']);
  assert.deepStrictEqual(pushes(page), [['sltPush', 'project', 'g-p-mine11', 'Tesis'], ['sltPush', 'project', 'g-p-known1', 'Viejo']]);
});

test('PRIVACY_SCRIPT hides other users\' chats and projects in the sidebar', async (t) => {
  const page = await openPage({ scriptName: 'PRIVACY_SCRIPT', html: '<nav><ol id="list"></ol></nav>', stored: { ABC123_c: JSON.stringify([KNOWN]) } });
  t.after(page.close);
  const project = (id, name) => `<a data-sidebar-item="true" data-sidebar-keep-open="true" href="/g/${id}/project"><div class="truncate">${name}</div></a>`;
  page.document.getElementById('list').innerHTML =
    `<li id="mine"><a href="/c/${KNOWN}">Mío</a></li><li id="other"><a href="/c/${OTHER}">Ajeno</a></li>` +
    `<li id="pmine">${project('g-p-mine11', '[ABC123] Tesis')}</li><li id="pother">${project('g-p-other1', 'Ajeno')}</li>`;
  const $ = (id) => page.document.getElementById(id);
  await until(() => hidden($('other')));
  assert.ok(!hidden($('mine')));
  assert.ok(hidden($('pother')));
  assert.ok(!hidden($('pmine')));
  assert.strictEqual($('pmine').textContent, 'Tesis');
});

test('PRIVACY_SCRIPT does nothing without a code', async (t) => {
  const page = await openPage({ scriptName: 'PRIVACY_SCRIPT', code: ' ', html: '<nav><li id="x"><a href="/c/' + OTHER + '">x</a></li></nav>' });
  t.after(page.close);
  const site = page.window.fetch;
  await page.window.fetch('/backend-api/conversations?offset=0&limit=28');
  assert.strictEqual(page.requests[0].url, '/backend-api/conversations?offset=0&limit=28');
  await sleep(1600);
  assert.strictEqual(page.window.fetch, site);
  assert.deepStrictEqual(page.calls, []);
  assert.ok(!hidden(page.document.getElementById('x')));
});
