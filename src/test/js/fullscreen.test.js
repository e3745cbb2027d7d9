const test = require('node:test');
const assert = require('node:assert');
const { openPage, until, sleep } = require('./page');

test('FULLSCREEN_BUTTONS_SCRIPT opens wide chat images in a viewer that saves and shares them', async (t) => {
  const page = await openPage({
    scriptName: 'FULLSCREEN_BUTTONS_SCRIPT',
    html: '<img id="small" src="https://chatgpt.com/f/avatar.png" width="50">' +
      '<img id="big" src="https://chatgpt.com/f/big.png" width="300">',
    site: () => ({ bytes: Buffer.from('PNG'), type: 'image/png' }),
  });
  t.after(page.close);
  const { document, calls } = page;
  const viewer = () => document.getElementById('__gpt_fs_viewer');

  document.getElementById('small').click();
  assert.strictEqual(viewer(), null);
  document.getElementById('big').click();
  assert.ok(viewer());
  assert.strictEqual(viewer().querySelector('img').src, 'https://chatgpt.com/f/big.png');

  const button = (label) => [...viewer().querySelectorAll('button')].find((b) => b.textContent.includes(label));
  button('Guardar').click();
  await until(() => calls.length === 1);
  button('Compartir').click();
  await until(() => calls.length === 2);
  assert.deepStrictEqual(calls, [
    ['saveBase64File', 'data:image/png;base64,UE5H', 'image/png', ''],
    ['shareBase64File', 'data:image/png;base64,UE5H', 'image/png'],
  ]);
  await sleep(0);
  assert.strictEqual(button('Guardar').disabled, false);
});
