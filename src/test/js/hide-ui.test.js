const test = require('node:test');
const assert = require('node:assert');
const { openPage, hidden } = require('./page');

test('HIDE_UI_SCRIPT hides store links, account entries and app banners, and blocks /gpts', async (t) => {
  const page = await openPage({
    scriptName: 'HIDE_UI_SCRIPT',
    html: '<a id="store" href="https://play.google.com/store/apps/details?id=x">Play</a>' +
      '<div role="menu"><div role="menuitem" id="settings">Configuración</div><div role="menuitem" id="help">Ayuda</div></div>' +
      '<div id="banner"><span>Descarga ChatGPT para Android</span><button>Instalar</button></div>' +
      '<nav><button id="more">Mostrar más</button></nav>' +
      '<main id="chat"><p>' + 'Una respuesta larga del asistente sobre otro tema. '.repeat(4) + '</p></main>',
  });
  t.after(page.close);
  const $ = (id) => page.document.getElementById(id);
  assert.ok(hidden($('store')));
  assert.ok(hidden($('settings')));
  assert.ok(!hidden($('help')));
  assert.ok(hidden($('banner')));
  assert.ok(!hidden($('chat')));
  assert.strictEqual($('more').getAttribute('data-sidebar-keep-open'), 'true');

  const history = page.window.history;
  history.pushState(null, '', '/gpts');
  assert.strictEqual(page.window.location.pathname, '/');
  history.pushState(null, '', '/c/123');
  assert.strictEqual(page.window.location.pathname, '/c/123');
});
