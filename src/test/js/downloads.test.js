const test = require('node:test');
const assert = require('node:assert');
const { openPage, until } = require('./page');

const PDF = 'data:application/pdf;base64,JVBERi0xLjQ=';

test('DOWNLOAD_INTERCEPT_SCRIPT turns downloads and shares into bridge calls', async (t) => {
  const page = await openPage({
    scriptName: 'DOWNLOAD_INTERCEPT_SCRIPT',
    html: '<a id="dl" download="x.pdf" href="' + PDF + '">PDF</a>',
  });
  t.after(page.close);
  const { window, calls } = page;
  const last = (name) => until(() => calls.find((c) => c[0] === name));

  window.document.getElementById('dl').dispatchEvent(new window.MouseEvent('click', { bubbles: true, cancelable: true }));
  assert.deepStrictEqual(await last('saveBase64File'), ['saveBase64File', PDF, 'application/pdf', 'x.pdf']);

  await window.navigator.share({ title: 'Chat', url: 'https://chatgpt.com/share/abc' });
  assert.deepStrictEqual(await last('shareText'), ['shareText', 'Chat\n\nhttps://chatgpt.com/share/abc']);

  await window.navigator.share({ files: [new window.File(['hi'], 'a.png', { type: 'image/png' })] });
  assert.deepStrictEqual(await last('shareBase64File'), ['shareBase64File', 'data:image/png;base64,aGk=', 'image/png']);

  calls.length = 0;
  const handle = await window.showSaveFilePicker({ suggestedName: 'notas.txt' });
  const writable = await handle.createWritable();
  await writable.write(new window.Blob(['hola'], { type: 'text/plain' }));
  await writable.close();
  assert.deepStrictEqual(await last('saveBase64File'), ['saveBase64File', 'data:application/octet-stream;base64,aG9sYQ==', 'application/octet-stream', 'notas.txt']);
});
