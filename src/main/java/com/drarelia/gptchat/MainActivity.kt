package com.drarelia.gptchat

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

// JS snippet injected into every page to hide store links, account/settings entries,
// banners and similar UI items by selector or by Spanish/English text match.
private const val HIDE_UI_SCRIPT = """
(function() {
  if (window.__gptDesktopHideInstalled) return;
  window.__gptDesktopHideInstalled = true;

  // Block ALL navigation to GPT Store (/gpts) — history API + click interception
  (function() {
    function isGptsUrl(url) { var s = String(url || ''); return s === '/gpts' || s.indexOf('/gpts/') === 0 || s.indexOf('/gpts?') === 0; }
    var _ps = history.pushState; var _rs = history.replaceState;
    history.pushState    = function(st, t, url) { if (!isGptsUrl(url)) _ps.apply(this, arguments); };
    history.replaceState = function(st, t, url) { if (!isGptsUrl(url)) _rs.apply(this, arguments); };

    // Click interceptor (capture phase): block clicks that would open the GPT store
    document.addEventListener('click', function(ev) {
      var el = ev.target;
      for (var i = 0; i < 8 && el && el !== document.body; i++) {
        if (el.getAttribute) {
          var aria  = (el.getAttribute('aria-label') || '').toLowerCase();
          var testid = (el.getAttribute('data-testid') || '').toLowerCase();
          var href   = (el.getAttribute('href') || '').toLowerCase();
          var txt    = (el.textContent || '').trim().toLowerCase().replace(/\s+/g, ' ');
          if (isGptsUrl(href) ||
              aria.indexOf('explor') >= 0 || aria.indexOf('gpt store') >= 0 ||
              aria.indexOf('explorar') >= 0 || aria.indexOf('tienda') >= 0 ||
              testid.indexOf('explor') >= 0 || testid.indexOf('gpts') >= 0 ||
              txt === 'explore gpts' || txt === 'explorar gpts') {
            ev.preventDefault(); ev.stopPropagation(); ev.stopImmediatePropagation(); return;
          }
        }
        el = el.parentNode;
      }
    }, true);

    // Overlay killer: watch for GPT Store overlays rendered directly into <body>
    function killGptsOverlay(node) {
      if (!node || !(node instanceof Element) || node.id === '__gpt_fs_viewer') return;
      try {
        // The regular "More" navigation menu now contains a /gpts entry next to
        // Images and Sites. Hide the GPTs link itself (handled below by CSS/tick),
        // but never kill the whole Radix menu wrapper.
        if (node.matches('[data-radix-popper-content-wrapper]') && node.querySelector('[role="menu"]')) return;
        var has = (node.querySelector('[href*="/gpts"], [data-testid*="gpts"]') ||
                  (node.textContent || '').toLowerCase().indexOf('explore gpts') >= 0 ||
                  (node.textContent || '').toLowerCase().indexOf('explorar gpts') >= 0);
        if (has) { node.style.setProperty('display', 'none', 'important'); }
      } catch(_) {}
    }
    function watchForOverlays() {
      var target = document.body || document.documentElement;
      new MutationObserver(function(muts) {
        for (var i = 0; i < muts.length; i++) {
          for (var j = 0; j < muts[i].addedNodes.length; j++) {
            var n = muts[i].addedNodes[j];
            if (n instanceof Element) { killGptsOverlay(n); setTimeout(function(x) { killGptsOverlay(x); }.bind(null, n), 80); }
          }
        }
      }).observe(target, { childList: true });
    }
    if (document.body) watchForOverlays(); else document.addEventListener('DOMContentLoaded', watchForOverlays, { once: true });
  })();

  // Hide app-store / GPT-store buttons permanently via CSS
  (function() {
    var s = document.createElement('style');
    s.textContent = [
      'a[href*="play.google.com"]',
      'a[href*="apps.apple.com"]',
      'a[href*="/gpts"]',
      'a[href="/library"]',
      'a[href^="/library/"]',
      'a[href^="/library?"]',
      '[data-testid*="install" i]',
      '[data-testid*="download-app" i]',
      '[data-testid*="explore" i]',
      '[data-testid*="gpts" i]',
      '[data-testid*="gpt-store" i]',
      '[aria-label*="app store" i]',
      '[aria-label*="google play" i]',
      '[aria-label*="explore gpts" i]',
      '[aria-label*="explorar gpt" i]',
      '[aria-label*="explore gpt" i]',
      '[aria-label*="gpt store" i]',
      '[aria-label*="tienda gpt" i]'
    ].join(',') + '{display:none!important}';
    (document.head || document.documentElement).appendChild(s);
  })();

  const HIDE_TEXTS = new Set([
    'mejorar plan', 'upgrade plan',
    'perfil', 'profile',
    'configuración', 'configuracion', 'settings',
    'cerrar sesión', 'cerrar sesion', 'log out', 'sign out',
    'cuenta', 'account',
    'controles parentales', 'parental controls',
    'seguridad e inicio de sesión', 'seguridad e inicio de sesion',
    'security & sign in', 'security and sign in', 'security',
    'facturación', 'facturacion', 'billing',
    'controles de datos', 'control de datos', 'data controls',
    'navegador en la nube', 'cloud browser',
    'biblioteca', 'library',
    // Image context menu: keep only Guardar + Compartir
    'copiar', 'copy',
    'buena respuesta', 'good response',
    'respuesta inadecuada', 'bad response', 'poor response',
    // "Organizar chats" popup → ocultar "En una lista" (muestra proyectos de todos en vista plana)
    'en una lista', 'en lista', 'in a list', 'as a list', 'list view', 'vista en lista'
  ]);

  function normalize(s) {
    return (s || '').replace(/\s+/g, ' ').trim().toLowerCase()
      .replace(/…/g, '').replace(/\.{3,}/g, '').trim();
  }
  function matches(text) {
    const n = normalize(text);
    if (!n || n.length > 60) return false;
    return HIDE_TEXTS.has(n);
  }
  function tick() {
    const els = document.querySelectorAll('[role="menuitem"], [role="tab"], [role="option"], a[href*="/settings"], a[href="/library"], a[href^="/library/"], a[href^="/library?"], button');
    for (const el of els) {
      if (el.dataset.gptHidden === '1') continue;
      if (matches(el.textContent)) {
        el.style.setProperty('display', 'none', 'important');
        el.dataset.gptHidden = '1';
      }
    }
    // Hide download-app / store / GPT-store elements by selector
    const storeEls = document.querySelectorAll([
      'a[href="/gpts"]',
      'a[href^="/gpts/"]',
      'a[href^="/gpts?"]',
      'a[href*="play.google.com"]',
      'a[href*="apps.apple.com"]',
      'a[href*="/store"]',
      '[data-testid*="store" i]',
      '[data-testid*="install-app" i]',
      '[data-testid*="download-app" i]',
      '[data-testid*="app-download" i]',
      '[data-testid*="explore" i]',
      '[data-testid*="gpt-store" i]',
      '[data-testid*="explore-gpts" i]',
      '[aria-label*="app store" i]',
      '[aria-label*="google play" i]',
      '[aria-label*="explore gpts" i]',
      '[aria-label*="explore" i]',
      '[aria-label*="descubrir" i]',
      '[aria-label*="descubre" i]',
      '[aria-label*="tienda" i]',
      '[aria-label*="gpt store" i]',
      '[aria-label*="apps" i]'
    ].join(','));
    for (const el of storeEls) {
      if (!el.dataset.gptHidden) { el.style.setProperty('display','none','important'); el.dataset.gptHidden='1'; }
    }
    // Fallback: broad match on aria-label / testid / text for GPT store / explore
    document.querySelectorAll('button, a').forEach(function(el) {
      if (el.dataset.gptHidden === '1') return;
      var aria = (el.getAttribute('aria-label') || '').toLowerCase();
      var testid = (el.getAttribute('data-testid') || '').toLowerCase();
      var href = (el.getAttribute('href') || '').toLowerCase();
      var txt = (el.textContent || '').trim().toLowerCase().replace(/\s+/g, ' ');
      var isStore =
        aria.indexOf('explor') >= 0 ||
        aria.indexOf('explorar') >= 0 ||
        aria.indexOf('descubr') >= 0 ||
        aria.indexOf('discover') >= 0 ||
        aria.indexOf('gpt store') >= 0 ||
        aria.indexOf('gpt-store') >= 0 ||
        aria.indexOf('tienda') >= 0 ||
        testid.indexOf('explor') >= 0 ||
        testid.indexOf('gpt-store') >= 0 ||
        testid.indexOf('gpts-store') >= 0 ||
        testid.indexOf('gpts') >= 0 ||
        href === '/gpts' || href.indexOf('/gpts?') === 0 || href.indexOf('/gpts/') === 0 ||
        txt === 'explore gpts' || txt === 'explorar gpts' ||
        txt === 'explore' || txt === 'tienda' || txt === 'store' ||
        (txt.length < 30 && (txt.indexOf('explore gpt') >= 0 || txt.indexOf('explorar gpt') >= 0));
      // Guard: never hide profile / nav / chat items
      if (aria.indexOf('perfil') >= 0 || aria.indexOf('profile') >= 0 || aria.indexOf('cuenta') >= 0 || aria.indexOf('account') >= 0) return;
      if (aria.indexOf('nuevo chat') >= 0 || aria.indexOf('new chat') >= 0) return;
      if (txt.indexOf('nuevo chat') >= 0 || txt.indexOf('new chat') >= 0) return;
      if (isStore) { el.style.setProperty('display','none','important'); el.dataset.gptHidden='1'; }
    });
    // Hide "..." (organizar chats) button — abre popup con "En una lista" que expone proyectos ajenos
    document.querySelectorAll('button[aria-label]').forEach(function(btn) {
      if (btn.dataset.gptHidden === '1') return;
      var lbl = (btn.getAttribute('aria-label') || '').toLowerCase();
      if (lbl.indexOf('organizar chat') >= 0 || lbl.indexOf('organize chat') >= 0 ||
          lbl.indexOf('organizar proyecto') >= 0 || lbl.indexOf('organize project') >= 0 ||
          lbl.indexOf('sort chats') >= 0 || lbl.indexOf('sort projects') >= 0) {
        btn.style.setProperty('display', 'none', 'important');
        btn.dataset.gptHidden = '1';
      }
    });
    // Safety net: si el popup "Organizar chats" aparece igual, matarlo
    document.querySelectorAll('[role="menu"], [role="dialog"], [data-radix-popper-content-wrapper]').forEach(function(popup) {
      if (popup.dataset.gptOrganizeKilled === '1' && popup.style.display === 'none') return;
      var t = normalize(popup.textContent || '');
      if (!t || t.length > 200) return;
      if (t.indexOf('organizar chats') >= 0 || t.indexOf('organize chats') >= 0) {
        popup.style.setProperty('display', 'none', 'important');
        popup.dataset.gptOrganizeKilled = '1';
      }
    });
    // Positional: scan the sidebar bottom row for the icon-only GPT Store button.
    // The profile element has aria-haspopup directly on it; sibling icon-only buttons
    // in the same flex row that are NOT mic/voice/send are the store button(s).
    (function() {
      var navEl = document.querySelector('nav') || document.querySelector('aside');
      if (!navEl) return;
      var profileEl = navEl.querySelector('[aria-haspopup]');
      if (!profileEl) return;
      // Walk up from profile to find the flex row container (has 2+ direct button children)
      var row = profileEl.parentElement;
      for (var up = 0; up < 5 && row && row !== navEl; up++) {
        if (row.querySelectorAll('button').length >= 2) break;
        row = row.parentElement;
      }
      if (!row || row === navEl) return;
      var rowBtns = row.querySelectorAll('button');
      rowBtns.forEach(function(btn) {
        if (btn.dataset.gptHidden === '1') return;
        if (btn === profileEl || btn.contains(profileEl) || profileEl.contains(btn)) return;
        var aria = (btn.getAttribute('aria-label') || '').toLowerCase();
        // Keep: microphone, voice mode, audio, send/submit, new chat buttons
        if (/mic|voz|voice|audio|sound|speak|hablar|record|enviar|send|submit|nuevo|new chat|search|buscar|setting/.test(aria)) return;
        // Keep: anything with visible text (store button is icon-only)
        var btnTxt = (btn.textContent || '').replace(/\s+/g, '').trim();
        if (btnTxt.length >= 4) return;
        // Icon-only, unknown purpose → this is the store button
        btn.style.setProperty('display', 'none', 'important');
        btn.style.setProperty('pointer-events', 'none', 'important');
        btn.dataset.gptHidden = '1';
      });
    })();
    hideBanners();
  }

  // Substrings (already lowercased) that identify banners we want gone entirely.
  const HIDE_BANNER_SUBSTR = [
    'actividad sospechosa',
    'suspicious activity',
    'otra persona podría estar usando',
    'otra persona podria estar usando',
    'someone else may be using',
    'someone else might be using',
    'protege tu cuenta para recuperar',
    'descarga chatgpt',
    'download chatgpt',
    'descargar chatgpt',
    'get chatgpt',
    'obtener chatgpt',
    'install chatgpt'
  ];
  function hideBanners() {
    for (const el of document.querySelectorAll('div, section, aside')) {
      if (el.dataset.gptBannerHidden === '1') continue;
      const t = normalize(el.textContent || '');
      if (!t || t.length > 400) continue;
      let hit = false;
      for (const s of HIDE_BANNER_SUBSTR) { if (t.indexOf(s) !== -1) { hit = true; break; } }
      if (!hit) continue;
      // Walk up to find the actual banner container (not a leaf text span).
      let target = el;
      for (let i = 0; i < 4 && target && target.parentElement; i++) {
        const p = target.parentElement;
        const pt = normalize(p.textContent || '');
        // If parent has a lot of extra content beyond the banner, stop here.
        if (pt.length > t.length + 80) break;
        target = p;
      }
      target.style.setProperty('display', 'none', 'important');
      target.dataset.gptBannerHidden = '1';
    }
  }
  let scheduled = false;
  const schedule = () => {
    if (scheduled) return;
    scheduled = true;
    requestAnimationFrame(() => { scheduled = false; tick(); });
  };
  new MutationObserver(schedule).observe(document.documentElement, {
    childList: true, subtree: true
  });
  tick();

  // ── Fix: "Mostrar más" / "Ver más" sidebar buttons close the sidebar ──────
  // ChatGPT marks controls that must not dismiss the mobile sidebar with
  // data-sidebar-keep-open. The project conversation expander is missing it, while
  // the general "Show more" control already has it. Add the same marker and leave
  // React's pointer/click event flow untouched.
  (function() {
    var SM = ['mostrar más','mostrar mas','ver más','ver mas',
              'show more','see more','view more','show less','mostrar menos','ver menos'];
    var hooked = new WeakSet();

    function matchesExpand(el) {
      var txt = (el.textContent || '').trim().toLowerCase().replace(/\s+/g, ' ');
      if (!txt || txt.length >= 80) return false;
      for (var j = 0; j < SM.length; j++) { if (txt.indexOf(SM[j]) !== -1) return true; }
      return false;
    }
    function tagExpandButtons() {
      var buttons = document.querySelectorAll('button, [role="button"]');
      for (var i = 0; i < buttons.length; i++) {
        var button = buttons[i];
        if (!matchesExpand(button) || button.getAttribute('data-sidebar-keep-open') === 'true') continue;
        button.setAttribute('data-sidebar-keep-open', 'true');
        if (hooked.has(button)) continue;
        hooked.add(button);
        button.addEventListener('click', function directProjectExpand(ev) {
          ev.preventDefault();
          ev.stopPropagation();
          ev.stopImmediatePropagation();
          var target = ev.currentTarget;
          var propsKey = Object.keys(target).find(function(k) { return k.indexOf('__reactProps') === 0; });
          var handler = propsKey && target[propsKey] && target[propsKey].onClick;
          if (typeof handler === 'function') handler(ev);
        }, false);
      }
    }

    var pending = false;
    function scheduleTagging() {
      if (pending) return;
      pending = true;
      requestAnimationFrame(function() { pending = false; tagExpandButtons(); });
    }

    new MutationObserver(scheduleTagging).observe(document.documentElement, {
      childList: true, subtree: true, characterData: true
    });
    if (document.readyState !== 'loading') tagExpandButtons();
    else document.addEventListener('DOMContentLoaded', tagExpandButtons, {once:true});
  })();
})();
"""

// JS that intercepts blob/data downloads, image save/share buttons, navigator.share and
// showSaveFilePicker, forwarding the data to the native AndroidBridge handlers.
private const val DOWNLOAD_INTERCEPT_SCRIPT = """
(function() {
  if (window.__gptDownloadHookInstalled) return;
  window.__gptDownloadHookInstalled = true;

  async function saveBlobUrl(url, filenameHint) {
    try {
      const r = await fetch(url);
      const b = await r.blob();
      const reader = new FileReader();
      reader.onloadend = () => {
        try {
          const mime = b.type || 'application/octet-stream';
          AndroidBridge.saveBase64File(String(reader.result), mime, filenameHint || '');
        } catch (e) {
          try { AndroidBridge.downloadError(String(e)); } catch(_) {}
        }
      };
      reader.onerror = () => {
        try { AndroidBridge.downloadError('read error'); } catch(_) {}
      };
      reader.readAsDataURL(b);
    } catch (e) {
      try { AndroidBridge.downloadError(String(e && e.message ? e.message : e)); } catch(_) {}
    }
  }

  // 1. Monkey-patch HTMLAnchorElement.prototype.click
  //    ChatGPT triggers downloads by creating <a download href=blob:...> and calling .click()
  const origClick = HTMLAnchorElement.prototype.click;
  HTMLAnchorElement.prototype.click = function() {
    try {
      if (this.hasAttribute('download') && this.href) {
        const url = this.href;
        if (url.startsWith('blob:') || url.startsWith('data:') || url.startsWith('http')) {
          saveBlobUrl(url, this.getAttribute('download'));
          return;
        }
      }
    } catch(_) {}
    return origClick.apply(this, arguments);
  };

  // 2. Also catch click events dispatched on <a download> via addEventListener/dispatchEvent
  document.addEventListener('click', function(ev) {
    let el = ev.target;
    while (el && el !== document.body) {
      if (el.tagName === 'A' && el.hasAttribute('download') && el.href) {
        const url = el.href;
        if (url.startsWith('blob:') || url.startsWith('data:')) {
          ev.preventDefault();
          ev.stopPropagation();
          saveBlobUrl(url, el.getAttribute('download'));
          return;
        }
      }
      el = el.parentNode;
    }
  }, true);

  // 2b. Intercept clicks on share/download buttons that are near an image
  //     (like the ↑ icon on generated images). Find the nearest <img> and
  //     save or share IT instead of whatever URL the button was targeting.
  async function actOnImage(imgUrl, action) {
    try {
      const r = await fetch(imgUrl);
      const b = await r.blob();
      const reader = new FileReader();
      reader.onloadend = () => {
        const mime = b.type || 'image/png';
        if (action === 'save') AndroidBridge.saveBase64File(String(reader.result), mime, '');
        else AndroidBridge.shareBase64File(String(reader.result), mime);
      };
      reader.readAsDataURL(b);
    } catch (e) {
      try { AndroidBridge.downloadError(String(e && e.message ? e.message : e)); } catch(_) {}
    }
  }

  function findNearbyImage(fromEl) {
    // Only match if the button is VISUALLY overlapping / adjacent to the image
    // (typical overlay download/share button on a generated image).
    // This prevents grabbing an image from another message in the chat
    // when the user actually clicked a PDF download button.
    const btnRect = fromEl.getBoundingClientRect();
    if (!btnRect.width || !btnRect.height) return null;
    let node = fromEl.parentNode;
    for (let i = 0; i < 5 && node; i++) {
      const imgs = node.querySelectorAll ? node.querySelectorAll('img') : [];
      for (const inside of imgs) {
        if (!inside.src || inside.src.startsWith('data:image/svg')) continue;
        const w = inside.naturalWidth || inside.width || 0;
        if (w < 100) continue;
        const imgRect = inside.getBoundingClientRect();
        // Button must be inside (or overlapping) the image bounds
        const overlapsX = btnRect.left < imgRect.right - 10 && btnRect.right > imgRect.left + 10;
        const overlapsY = btnRect.top  < imgRect.bottom - 10 && btnRect.bottom > imgRect.top  + 10;
        if (overlapsX && overlapsY) return inside;
      }
      node = node.parentNode;
    }
    return null;
  }

  document.addEventListener('click', function(ev) {
    let btn = ev.target;
    for (let i = 0; i < 6 && btn && btn !== document.body; i++) {
      if (btn.tagName === 'BUTTON' || (btn.getAttribute && btn.getAttribute('role') === 'button')) break;
      btn = btn.parentNode;
    }
    if (!btn || !btn.getAttribute) return;

    const aria  = (btn.getAttribute('aria-label') || '').toLowerCase();
    const title = (btn.getAttribute('title') || '').toLowerCase();
    const text  = (btn.textContent || '').toLowerCase().slice(0, 40);
    const combined = aria + ' ' + title + ' ' + text;

    let action = null;
    if (/descargar|download|guardar|save/.test(combined))      action = 'save';
    else if (/compartir|share|enviar|send/.test(combined))     action = 'share';
    else return;

    const img = findNearbyImage(btn);
    if (!img) return;  // no image nearby → let default behavior proceed

    ev.preventDefault();
    ev.stopPropagation();
    ev.stopImmediatePropagation();
    actOnImage(img.src, action);
  }, true);

  // 3. Intercept navigator.share — ChatGPT's "Compartir" button uses this API.
  //    If it's called with files, we route through the native share sheet.
  //    If called with just a URL, we let onCreateWindow handle it.
  const origShare = navigator.share ? navigator.share.bind(navigator) : null;
  navigator.share = async function(data) {
    try {
      if (data && data.files && data.files.length) {
        const f = data.files[0];
        return await new Promise((resolve, reject) => {
          const reader = new FileReader();
          reader.onloadend = () => {
            try {
              AndroidBridge.shareBase64File(String(reader.result), f.type || 'image/png');
              resolve();
            } catch (e) { reject(e); }
          };
          reader.onerror = () => reject(new Error('read error'));
          reader.readAsDataURL(f);
        });
      }
      if (data && data.url) {
        // Distinguish image URLs from conversation/page share URLs:
        // - Image URL → fetch + share as file
        // - Page URL  → share as plain text (WhatsApp treats it as link)
        const isImage = /\.(png|jpe?g|webp|gif|bmp)(\?|#|$)/i.test(data.url)
                     || data.url.startsWith('blob:')
                     || data.url.startsWith('data:image/')
                     || /\/backend[-_]api\/.*\/f\//i.test(data.url)
                     || /oaiusercontent\.com/i.test(data.url);
        if (isImage) {
          const r = await fetch(data.url);
          const b = await r.blob();
          return await new Promise((resolve, reject) => {
            const reader = new FileReader();
            reader.onloadend = () => {
              try {
                AndroidBridge.shareBase64File(String(reader.result), b.type || 'image/png');
                resolve();
              } catch (e) { reject(e); }
            };
            reader.onerror = () => reject(new Error('read error'));
            reader.readAsDataURL(b);
          });
        } else {
          const parts = [data.title, data.text, data.url].filter(Boolean);
          AndroidBridge.shareText(parts.join('\n\n'));
          return;
        }
      }
      if (origShare) return origShare(data);
    } catch (e) {
      try { AndroidBridge.downloadError('share: ' + (e && e.message ? e.message : e)); } catch(_) {}
    }
  };
  // navigator.canShare should say yes so ChatGPT picks the share path
  navigator.canShare = function() { return true; };

  // 4. If ChatGPT uses showSaveFilePicker (File System Access API), route to our handler
  //    by creating a fake writable that intercepts writes.
  if (!('showSaveFilePicker' in window)) {
    window.showSaveFilePicker = async function(opts) {
      const suggested = (opts && opts.suggestedName) || 'chatgpt-image.png';
      return {
        name: suggested,
        createWritable: async function() {
          const chunks = [];
          return {
            write: async function(data) {
              if (data && data.type === 'write') data = data.data;
              if (data && data.type) chunks.push(data);
              else if (data instanceof Blob) chunks.push(data);
              else if (data instanceof ArrayBuffer) chunks.push(new Blob([data]));
              else chunks.push(new Blob([data]));
            },
            close: async function() {
              const b = new Blob(chunks);
              const reader = new FileReader();
              reader.onloadend = () => {
                try { AndroidBridge.saveBase64File(String(reader.result), b.type || 'application/octet-stream', suggested); } catch(_) {}
              };
              reader.readAsDataURL(b);
            },
            abort: async function() {}
          };
        }
      };
    };
  }
})();
"""

// JS that opens a tapped chat image (at least 200px wide) in a fullscreen viewer
// with close, save and share buttons.
private const val FULLSCREEN_BUTTONS_SCRIPT = """
(function() {
  if (window.__gptFsViewerInstalled) return;
  window.__gptFsViewerInstalled = true;

  const OVERLAY_ID = '__gpt_fs_viewer';

  async function fetchAsDataUrl(url) {
    const r = await fetch(url);
    const b = await r.blob();
    return await new Promise((resolve, reject) => {
      const reader = new FileReader();
      reader.onloadend = () => resolve({ dataUrl: String(reader.result), mime: b.type || 'image/png' });
      reader.onerror = () => reject(new Error('read error'));
      reader.readAsDataURL(b);
    });
  }

  function openViewer(imgUrl) {
    const existing = document.getElementById(OVERLAY_ID);
    if (existing) existing.remove();

    const overlay = document.createElement('div');
    overlay.id = OVERLAY_ID;
    overlay.style.cssText = 'position:fixed;inset:0;background:rgba(0,0,0,0.97);' +
                            'z-index:2147483647;display:flex;flex-direction:column;';

    // Top bar with close + action buttons
    const topBar = document.createElement('div');
    topBar.style.cssText = 'display:flex;justify-content:space-between;align-items:center;' +
                            'padding:16px;padding-top:calc(16px + env(safe-area-inset-top, 20px));gap:8px;';

    function iconBtn(label, onClick, primary) {
      const btn = document.createElement('button');
      btn.textContent = label;
      const bg = primary ? 'rgba(255,255,255,0.95)' : 'rgba(255,255,255,0.15)';
      const fg = primary ? '#000' : '#fff';
      btn.style.cssText = 'padding:10px 18px;border-radius:22px;background:' + bg + ';' +
                          'color:' + fg + ';border:none;font-size:14px;font-weight:600;' +
                          'cursor:pointer;min-height:44px;';
      btn.addEventListener('click', (e) => {
        e.preventDefault(); e.stopPropagation();
        onClick(btn);
      });
      return btn;
    }

    const closeBtn = iconBtn('✕', () => overlay.remove());
    closeBtn.style.padding = '0';
    closeBtn.style.width = '44px';
    closeBtn.style.borderRadius = '22px';

    async function doAction(btn, action) {
      const orig = btn.textContent;
      btn.disabled = true;
      btn.textContent = '…';
      try {
        const { dataUrl, mime } = await fetchAsDataUrl(imgUrl);
        if (action === 'share') AndroidBridge.shareBase64File(dataUrl, mime);
        else AndroidBridge.saveBase64File(dataUrl, mime, '');
      } catch (e) {
        try { AndroidBridge.downloadError(String(e && e.message ? e.message : e)); } catch(_) {}
      } finally {
        btn.textContent = orig;
        btn.disabled = false;
      }
    }

    const saveBtn  = iconBtn('⬇  Guardar',   (b) => doAction(b, 'save'));
    const shareBtn = iconBtn('↗  Compartir', (b) => doAction(b, 'share'), true);

    const actions = document.createElement('div');
    actions.style.cssText = 'display:flex;gap:8px;';
    actions.appendChild(saveBtn);
    actions.appendChild(shareBtn);

    topBar.appendChild(closeBtn);
    topBar.appendChild(actions);

    // Image container (centered, pinch-zoomable via CSS touch-action)
    const imgWrap = document.createElement('div');
    imgWrap.style.cssText = 'flex:1;display:flex;align-items:center;justify-content:center;' +
                            'overflow:auto;padding:8px;touch-action:pinch-zoom;';
    const img = document.createElement('img');
    img.src = imgUrl;
    img.style.cssText = 'max-width:100%;max-height:100%;object-fit:contain;';
    imgWrap.appendChild(img);

    // Tap outside image (empty area) closes viewer
    imgWrap.addEventListener('click', (e) => {
      if (e.target === imgWrap) overlay.remove();
    });

    overlay.appendChild(topBar);
    overlay.appendChild(imgWrap);
    document.body.appendChild(overlay);
  }

  // Intercept clicks on any chat image (≥ 200px wide)
  document.addEventListener('click', function(ev) {
    let el = ev.target;
    if (!el) return;
    // If tapped a child inside an <img>-wrapping <button>, dig up to find img
    if (el.tagName !== 'IMG') {
      const btn = el.closest && el.closest('button');
      if (btn) el = btn.querySelector('img') || el;
    }
    if (el.tagName !== 'IMG' || !el.src) return;
    if (el.src.startsWith('data:image/svg')) return;   // skip icons
    if (document.getElementById(OVERLAY_ID)) return;   // already open
    // Filter out avatars/icons by width
    const w = el.naturalWidth || el.width || el.getBoundingClientRect().width || 0;
    if (w < 200) return;

    ev.preventDefault();
    ev.stopPropagation();
    ev.stopImmediatePropagation();
    openViewer(el.src);
  }, true);
})();
"""

// JS that prefixes titles of this user's chats and projects with the access code,
// filters other users' items out of API responses and the sidebar, and persists
// the known IDs through the AndroidBridge.
private const val PRIVACY_SCRIPT =
"""(function() {
  'use strict';
  if (window.__drareliaPrivacyInstalled) return;
  window.__drareliaPrivacyInstalled = true;
  var code = (window.__DRARELIA_CODE__ || '').trim();
  if (!code) return;

  var PB = '[' + code + ']';
  var P  = PB + ' ';
  var PL = PB.length;
  function has(s)  { return typeof s === 'string' && s.indexOf(PB) === 0; }
  function strip(s){ if (!has(s)) return s; var r = s.slice(PL); var i = 0; while (i < r.length && r.charAt(i) === ' ') i++; return r.slice(i); }
  function add(s)  { return (s && !has(s)) ? P + s : s; }
  function fake(orig, data) {
    try { return new Response(JSON.stringify(data), { status: orig.status, statusText: orig.statusText, headers: { 'content-type': 'application/json' } }); }
    catch(_) { return orig; }
  }

  // WeakMap: stores pre-hide display value so show() only restores styles we set,
  // never clearing a display:none that belongs to ChatGPT itself.
  var previousDisplay = new WeakMap();
  function hide(el) {
    if (el.style.display === 'none' && el.style.getPropertyPriority('display') === 'important') return;
    if (!previousDisplay.has(el)) previousDisplay.set(el, { value: el.style.getPropertyValue('display'), priority: el.style.getPropertyPriority('display') });
    el.style.setProperty('display', 'none', 'important');
  }
  function show(el) {
    var prev = previousDisplay.get(el);
    if (!prev) return;
    if (prev.value) el.style.setProperty('display', prev.value, prev.priority);
    else el.style.removeProperty('display');
    previousDisplay.delete(el);
  }

  var ourConvIds        = new Set();
  var ourProjIds        = new Set();
  var ourProjNames      = new Set();
  var ourPendingProjs   = new Set();
  var convFetched       = false;

  var NAV_WL = new Set([
    'nuevo chat','new chat','biblioteca','library','explore gpts',
    'programadas','scheduled','complementos','add-ons','plugins',
    'más','more','anclado','pinned','proyectos','projects','chats',
    'hoy','today','ayer','yesterday','mostrar más','show more',
    'mostrar menos','show less','ver más','ver mas','ver menos',
    'view more','view less','see more','see less',
    'chat temporal','temporary chat',
    'últimos 7 días','previous 7 days','last 7 days',
    'últimos 30 días','previous 30 days','last 30 days',
    'trabajo','work','nueva tarea','new task',
    'recientes','recent','fijado','pinned','fijados'
  ]);

  // ── Persistence via AndroidBridge → SharedPreferences (survives WebView wipes) ───
  var _K = code.replace(/[^a-z0-9]/gi, '').slice(-8) + '_';
  var _hasBridge = !!(window.AndroidBridge && window.AndroidBridge.sltGet && window.AndroidBridge.sltSet);
  function _lsLoad(k) {
    try {
      var raw = _hasBridge ? window.AndroidBridge.sltGet(_K + k) : (localStorage.getItem('__slt_' + _K + k) || '');
      return raw ? JSON.parse(raw) : [];
    } catch(e) { return []; }
  }
  function _lsSave() {
    try {
      var ca = Array.from(ourConvIds); if (ca.length > 400) ca = ca.slice(-400);
      var pa = Array.from(ourProjIds); if (pa.length > 80) pa = pa.slice(-80);
      var na = Array.from(ourProjNames); if (na.length > 80) na = na.slice(-80);
      var cJson = JSON.stringify(ca), pJson = JSON.stringify(pa), nJson = JSON.stringify(na);
      if (_hasBridge) {
        window.AndroidBridge.sltSet(_K + 'c', cJson);
        window.AndroidBridge.sltSet(_K + 'p', pJson);
        window.AndroidBridge.sltSet(_K + 'n', nJson);
      } else {
        localStorage.setItem('__slt_' + _K + 'c', cJson);
        localStorage.setItem('__slt_' + _K + 'p', pJson);
        localStorage.setItem('__slt_' + _K + 'n', nJson);
      }
    } catch(e) {}
  }
  _lsLoad('c').forEach(function(id) { ourConvIds.add(id); });
  _lsLoad('p').forEach(function(id) { ourProjIds.add(id); });
  _lsLoad('n').forEach(function(n) { ourProjNames.add(n); ourPendingProjs.add(n); });
  if (ourConvIds.size > 0 || ourProjIds.size > 0) convFetched = true;

  // One-time recovery for sidebar pages cached with an incorrectly reduced
  // `total`. Only sidebar query caches are removed; chats and auth stay intact.
  var resetSidebarCache = false;
  try {
    var recoveryKey = '__slt_sidebar_pages_v1_' + _K;
    if (localStorage.getItem(recoveryKey) !== '1') {
      var cacheKeys = [];
      for (var lsi = 0; lsi < localStorage.length; lsi++) {
        var cacheKey = localStorage.key(lsi);
        if (cacheKey && /^cache\/user-/i.test(cacheKey) && /\/(conversation|pinned-items)$/i.test(cacheKey)) cacheKeys.push(cacheKey);
      }
      cacheKeys.forEach(function(cacheKey) { localStorage.removeItem(cacheKey); });
      localStorage.setItem(recoveryKey, '1');
      resetSidebarCache = cacheKeys.length > 0;
    }
  } catch(e) {}
  if (resetSidebarCache) setTimeout(function() { window.location.reload(); }, 0);

  // Track IDs already pushed to VPS this session to avoid duplicate POSTs.
    // Include the name in the dedupe key: an ID can be pushed empty at startup
    // and later discovered together with its real name from the sidebar payload.
  var _pushed = new Set();
  function _push(kind, id, name) {
    if (!id) return;
    var key = kind + ':' + id + ':' + (name ? String(name) : '');
    if (_pushed.has(key)) return;
    _pushed.add(key);
    try {
      if (_hasBridge && window.AndroidBridge.sltPush) {
        window.AndroidBridge.sltPush(kind, String(id), name ? String(name) : '');
      }
    } catch(_) {}
  }

  // Startup push: on first load push all locally-stored IDs to VPS so items
  // created before 1.0.31 (or on other devices) appear on PC after next activation.
  setTimeout(function() {
    ourProjIds.forEach(function(pid) { _push('project', pid, ''); });
    ourConvIds.forEach(function(cid) { _push('conversation', cid, ''); });
  }, 3000);

  // Extract project name from document.title (format: "ChatGPT - projname")
  function _extractProjName() {
    try {
      var t = (document.title || '').trim();
      if (!t) return null;
      var m = t.match(/^ChatGPT\s*[-\u2010\u2011\u2012\u2013\u2014\u2015]\s*(.+)$/);
      return (m && m[1] || '').trim() || null;
    } catch(e) { return null; }
  }

  // ── Fetch patch ──────────────────────────────────────────────────────────────
  var _f = window.fetch.bind(window);
  window.fetch = function(input, init) {
    var url = '';
    try { url = typeof input === 'string' ? input : input instanceof URL ? input.href : input instanceof Request ? input.url : String(input); } catch(_) {}
    var m = 'GET';
    try { m = ((init && init.method) || (input instanceof Request ? input.method : 'GET') || 'GET').toUpperCase(); } catch(_) {}

    // Fetch a larger history page. Keep normal offsets so ChatGPT's own "Show
    // more" pagination continues when the shared account has over 100 chats.
    if (m === 'GET' && /\/backend-api\/conversations(?:\?|$)/i.test(url)) {
      try {
        var conversationsUrl = new URL(url, window.location.origin);
        var conversationsLimit = Number(conversationsUrl.searchParams.get('limit') || '0');
        if (!conversationsLimit || conversationsLimit < 100) {
          conversationsUrl.searchParams.set('limit', '100');
          url = conversationsUrl.href;
          if (typeof input === 'string') input = url;
          else if (input instanceof URL) input = new URL(url);
          else if (input instanceof Request) input = new Request(url, input);
        }
      } catch(_) {}
    }

    // ChatGPT can omit a chat from Recents after a failed pin-at-limit attempt.
    // Always request enough pin records for the sidebar to reconcile that item.
    if (m === 'GET' && /\/backend-api\/pins(\?|$|\/)/i.test(url)) {
      try {
        var pinsUrl = new URL(url, window.location.origin);
        var currentLimit = Number(pinsUrl.searchParams.get('limit') || '0');
        if (!currentLimit || currentLimit < 20) {
          pinsUrl.searchParams.set('limit', '20');
          url = pinsUrl.href;
          if (typeof input === 'string') input = url;
          else if (input instanceof URL) input = new URL(url);
          else if (input instanceof Request) input = new Request(url, input);
        }
      } catch(_) {}
    }

    var pendingProjName = null;
    if (init && init.body && (m === 'PATCH' || m === 'POST')) {
      try {
        var b = JSON.parse(init.body), chg = false;
        if (m === 'PATCH' && url.indexOf('/backend-api/conversation/') >= 0 && typeof b.title === 'string' && b.title) { b.title = add(b.title); chg = true; }
        if (m === 'POST'  && /\/backend-api\/(f\/)?conversation(\?|$)/.test(url) && typeof b.title === 'string' && b.title) { b.title = add(b.title); chg = true; }
        // Project CREATE — cover old (/projects) and new (/gizmos, /library) endpoints
        var isProjCreate = m === 'POST' && (
          (url.indexOf('/backend-api/projects') >= 0 && !/\/backend-api\/projects\/[a-z0-9\-]+/i.test(url)) ||
          /\/backend-api\/gizmos(\?|$)/i.test(url) ||
          (/\/backend-api\/library(\?|$)/i.test(url))
        );
        if (isProjCreate) {
          var pf = typeof b.name === 'string' && b.name ? 'name' : typeof b.title === 'string' && b.title ? 'title' : typeof b.display_name === 'string' && b.display_name ? 'display_name' : null;
          if (pf && !has(b[pf])) { pendingProjName = b[pf]; ourPendingProjs.add(b[pf]); b[pf] = add(b[pf]); chg = true; }
        }
        // Project RENAME — cover old and new endpoints
        var isProjRename = (m === 'PATCH' || m === 'PUT') && (
          /\/backend-api\/projects\/[a-z0-9\-]+/i.test(url) ||
          /\/backend-api\/gizmos\/[a-z0-9\-]+/i.test(url) ||
          /\/backend-api\/library\/[a-z0-9\-]+/i.test(url)
        );
        if (isProjRename) {
          var pf2 = typeof b.name === 'string' && b.name ? 'name' : typeof b.title === 'string' && b.title ? 'title' : typeof b.display_name === 'string' && b.display_name ? 'display_name' : null;
          if (pf2 && !has(b[pf2])) { pendingProjName = b[pf2]; ourPendingProjs.add(b[pf2]); b[pf2] = add(b[pf2]); chg = true; }
        }
        if (chg) init = Object.assign({}, init, { body: JSON.stringify(b) });
      } catch(_) {}
    }

    return _f(input, init).then(function(res) {
      var isCL = m === 'GET' && /\/backend-api\/conversations(?:\?|$)/i.test(url);
      var isCS = m === 'GET' && url.indexOf('/backend-api/conversation/') >= 0;
      var isPL = m === 'GET' && (
        /\/backend-api\/sidebar(\?|$|\/)/i.test(url) ||
        /\/backend-api\/files\/library\/nodes/i.test(url) ||
        /\/backend-api\/gizmos\/bootstrap/i.test(url) ||
        (url.indexOf('/backend-api/projects') >= 0 && !/\/backend-api\/projects\/[a-z0-9\-]+/i.test(url)) ||
        (url.indexOf('/backend-api/library') >= 0 && !/\/backend-api\/library\/[a-z0-9\-]+/i.test(url))
      );
      var isPins  = m === 'GET' && /\/backend-api\/pins(\?|$|\/)/i.test(url);
      var isRooms = m === 'GET' && /\/backend-api\/calpico.*rooms\/summary/i.test(url);
      var isPS = m === 'GET' && (
        /\/backend-api\/(projects|library|gizmos)\/g-[a-z0-9\-]+/i.test(url) ||
        /\/backend-api\/(projects|library|gizmos)\/[a-f0-9\-]{20,}/i.test(url)
      );

      if (isCL) {
        return res.clone().json().then(function(d) {
          if (d && d.items) {
            var projMatch = url.match(/(g-p-[0-9a-zA-Z\-]+)/i);
            var isOwnedScope = projMatch && ourProjIds.has(projMatch[1]);
            if (isOwnedScope) {
              var newIds = [];
              d.items.forEach(function(x) {
                if (x && x.id && !ourConvIds.has(x.id)) { ourConvIds.add(x.id); newIds.push(x.id); }
                if (x && typeof x.title === 'string') x.title = strip(x.title);
              });
              if (newIds.length) _lsSave();
            } else {
              d.items = d.items.filter(function(x) {
                var byP = has(x.title), byId = ourConvIds.has(x.id);
                if (byP) { ourConvIds.add(x.id); return true; }
                return byId;
              });
              d.items.forEach(function(x) { x.title = strip(x.title); });
              // Keep the reported total so ChatGPT's own pagination goes on to the
              // user's older chats on later pages of the shared account.
              // Project chats are intentionally absent here and load in their folder.
              if (typeof d.total !== 'number') d.total = d.items.length;
            }
          }
          convFetched = true; _lsSave(); filterSidebarDOM();
          return fake(res, d);
        }).catch(function() { convFetched = true; return res; });
      }
      if (isCS) {
        return res.clone().json().then(function(d) {
          if (d && typeof d.title === 'string') d.title = strip(d.title);
          return fake(res, d);
        }).catch(function() { return res; });
      }
      if (isPL) {
        return res.clone().json().then(function(d) {
          var lk = d && (d.nodes ? 'nodes' : d.projects ? 'projects' : d.gizmos ? 'gizmos' : d.items ? 'items' : d.data ? 'data' : d.results ? 'results' : (d.resource && d.resource.gizmos) ? '__ng__' : (d.resource && d.resource.projects) ? '__np__' : null);
          var la = lk === '__ng__' ? d.resource.gizmos : lk === '__np__' ? d.resource.projects : lk ? d[lk] : null;
          if (la && Array.isArray(la)) {
            var filtered = la.filter(function(p) {
              var name = (p.name || p.title || p.display_name ||
                (p.display && p.display.name) ||
                (p.payload && (p.payload.name || p.payload.title)) ||
                (p.metadata && (p.metadata.name || p.metadata.title)) ||
                (p.gizmo && (p.gizmo.name || (p.gizmo.display && p.gizmo.display.name))) ||
                (p.gizmo && p.gizmo.gizmo && (p.gizmo.gizmo.name || (p.gizmo.gizmo.display && p.gizmo.gizmo.display.name)))) || '';
              var pid  = (p.id || p.gizmo_id ||
                (p.payload && p.payload.id) ||
                (p.gizmo && (p.gizmo.id || (p.gizmo.gizmo && p.gizmo.gizmo.id)))) || '';
              if (name && has(name)) {
                var cleanPrefixed = strip(name);
                ourProjNames.add(cleanPrefixed);
                if (pid) { ourProjIds.add(pid); _push('project', pid, cleanPrefixed); }
                return true;
              }
              if (pid && ourProjIds.has(pid)) {
                if (name) {
                  var cleanKnown = has(name) ? strip(name) : name;
                  ourProjNames.add(cleanKnown);
                  _push('project', pid, cleanKnown);
                }
                return true;
              }
              return false;
            });
            filtered.forEach(function(p) {
              if (typeof p.name === 'string') p.name = strip(p.name);
              if (typeof p.title === 'string') p.title = strip(p.title);
              if (typeof p.display_name === 'string') p.display_name = strip(p.display_name);
              if (p.gizmo && typeof p.gizmo.name === 'string') p.gizmo.name = strip(p.gizmo.name);
              if (p.payload && typeof p.payload.name === 'string') p.payload.name = strip(p.payload.name);
              if (p.payload && typeof p.payload.title === 'string') p.payload.title = strip(p.payload.title);
            });
            if (lk === '__ng__') d.resource.gizmos = filtered;
            else if (lk === '__np__') d.resource.projects = filtered;
            else d[lk] = filtered;
          }
          var CONV_KEYS = ['starred_conversations','pinned_conversations','starred','pinned','favorites'];
          for (var ki = 0; ki < CONV_KEYS.length; ki++) {
            var ck = CONV_KEYS[ki];
            if (!d || !Array.isArray(d[ck])) continue;
            d[ck] = d[ck].filter(function(c) {
              var title = (c && (c.title || c.name)) || '';
              var id    = (c && (c.id || c.conversation_id)) || '';
              if (typeof title === 'string' && has(title)) { if (id) ourConvIds.add(id); return true; }
              return !!id && ourConvIds.has(id);
            });
            d[ck].forEach(function(c) {
              if (c && typeof c.title === 'string' && has(c.title)) c.title = strip(c.title);
              if (c && typeof c.name  === 'string' && has(c.name))  c.name  = strip(c.name);
            });
          }
          _lsSave(); filterSidebarDOM(); return fake(res, d);
        }).catch(function() { return res; });
      }
      if (isPins) {
        return res.clone().json().then(function(d) {
          var rawArr = (d && d.items) ? d.items : (Array.isArray(d) ? d : null);
          if (Array.isArray(rawArr)) {
            var filtered = rawArr.filter(function(c) {
              var title = (c && (c.title || c.name)) || '';
              var id    = (c && (c.id || c.conversation_id)) || '';
              if (typeof title === 'string' && has(title)) { if (id) ourConvIds.add(id); return true; }
              return !!id && ourConvIds.has(id);
            });
            filtered.forEach(function(c) {
              if (c && typeof c.title === 'string' && has(c.title)) c.title = strip(c.title);
              if (c && typeof c.name  === 'string' && has(c.name))  c.name  = strip(c.name);
            });
            if (Array.isArray(d)) return fake(res, filtered);
            d.items = filtered;
            if (typeof d.total === 'number') d.total = filtered.length;
          }
          filterSidebarDOM(); return fake(res, d);
        }).catch(function() { return res; });
      }
      if (isRooms) {
        return res.clone().json().then(function(d) {
          var RKEYS = ['pinned_conversations','starred_conversations','items','pinned','starred','favorites'];
          for (var ri = 0; ri < RKEYS.length; ri++) {
            var rk = RKEYS[ri];
            if (!d || !Array.isArray(d[rk])) continue;
            d[rk] = d[rk].filter(function(c) {
              var title = (c && (c.title || c.name)) || '';
              var id    = (c && (c.id || c.conversation_id)) || '';
              if (typeof title === 'string' && has(title)) { if (id) ourConvIds.add(id); return true; }
              return !!id && ourConvIds.has(id);
            });
            d[rk].forEach(function(c) {
              if (c && typeof c.title === 'string' && has(c.title)) c.title = strip(c.title);
              if (c && typeof c.name  === 'string' && has(c.name))  c.name  = strip(c.name);
            });
          }
          filterSidebarDOM(); return fake(res, d);
        }).catch(function() { return res; });
      }
      if (isPS) {
        return res.clone().json().then(function(d) {
          var gz = (d && d.resource && (d.resource.gizmo || d.resource.project)) || (d && (d.gizmo || d.project)) || d;
          var name = (gz && (gz.name || gz.title || gz.display_name || gz.short_url_name)) || (d && (d.name || d.title || d.short_url_name)) || '';
          if (typeof name === 'string' && name) {
            var clean = has(name) ? strip(name) : name;
            if (!ourProjNames.has(clean)) ourProjNames.add(clean);
            if (has(name)) { if (gz && typeof gz.name === 'string') gz.name = clean; if (d.name === name) d.name = clean; }
          }
          var pid2 = (gz && gz.id) || (d && d.id) || '';
          if (pid2) { ourProjIds.add(pid2); _lsSave(); filterSidebarDOM(); setTimeout(filterSidebarDOM, 500); }
          return fake(res, d);
        }).catch(function() { return res; });
      }
      if (m === 'PATCH' && url.indexOf('/backend-api/conversation/') >= 0) {
        return res.clone().json().then(function(d) {
          if (d && typeof d.title === 'string') d.title = strip(d.title);
          if (d && d.id) {
            var wasNew = !ourConvIds.has(d.id);
            ourConvIds.add(d.id);
            if (wasNew) { _lsSave(); _push('conversation', d.id, (typeof d.title === 'string') ? d.title : ''); }
          }
          return fake(res, d);
        }).catch(function() { return res; });
      }
      if ((m === 'POST' || m === 'PATCH' || m === 'PUT') && (
            url.indexOf('/backend-api/projects') >= 0 ||
            /\/backend-api\/gizmos(\/|\?|$)/i.test(url) ||
            /\/backend-api\/library(\/|\?|$)/i.test(url)
          )) {
        return res.clone().json().then(function(d) {
          var gizmoOuter = (d && d.resource && (d.resource.gizmo || d.resource.project)) || (d && (d.gizmo || d.project)) || d;
          var gizmo = (gizmoOuter && gizmoOuter.gizmo) || gizmoOuter;
          var pid = (gizmo && (gizmo.id || gizmo.project_id)) || (gizmoOuter && gizmoOuter.id) || (d && (d.id || d.gizmo_id || d.project_id)) || '';
          var pname = (gizmo && ((gizmo.display && gizmo.display.name) || gizmo.name || gizmo.title || gizmo.display_name)) ||
                      (gizmoOuter && ((gizmoOuter.display && gizmoOuter.display.name) || gizmoOuter.name)) ||
                      (d && (d.name || d.title)) || '';
          if (typeof pname === 'string' && has(pname)) {
            var clean = strip(pname);
            ourProjNames.add(clean); ourPendingProjs.add(clean);
            if (gizmo && typeof gizmo.name === 'string') gizmo.name = clean;
            if (gizmo && typeof gizmo.title === 'string') gizmo.title = clean;
            if (d.name === pname) d.name = clean;
            if (d.title === pname) d.title = clean;
          }
          if (pendingProjName) { ourProjNames.add(pendingProjName); ourPendingProjs.add(pendingProjName); }
          if (pid && /^g-/.test(pid)) {
            var wasNewP = !ourProjIds.has(pid);
            ourProjIds.add(pid);
            var pushName = pendingProjName || (typeof pname === 'string' ? (has(pname) ? strip(pname) : pname) : '');
            if (wasNewP || pushName) _push('project', pid, pushName);
          }
          _lsSave(); filterSidebarDOM(); setTimeout(filterSidebarDOM, 500); setTimeout(filterSidebarDOM, 1500);
          return fake(res, d);
        }).catch(function() { return res; });
      }
      if (m === 'POST' && /\/backend-api\/(f\/)?conversation(\?|$|\/prepare)/.test(url)) {
        return res.clone().json().then(function(d) {
          var cid = (d && (d.conversation_id || d.id || (d.resource && d.resource.conversation && d.resource.conversation.id) || (d.conversation && d.conversation.id))) || '';
          if (cid && /^[0-9a-f\-]{20,}/i.test(cid)) {
            var wasNewC = !ourConvIds.has(cid);
            ourConvIds.add(cid); _lsSave();
            if (wasNewC) _push('conversation', cid, (d && typeof d.title === 'string') ? d.title : '');
          }
          if (d && typeof d.title === 'string') d.title = strip(d.title);
          filterSidebarDOM(); return fake(res, d);
        }).catch(function() { return res; });
      }
      return res;
    });
  };

  // ── DOM filter ───────────────────────────────────────────────────────────────
  var lastHiddenIdsSnapshot = '';
  function filterSidebarDOM() {
    if (!convFetched) return;
    var nav = document.querySelector('nav') || document.querySelector('aside');
    if (!nav) return;
    var desiredState = new Map(), hiddenIds = new Set(), textEdits = [];

    // Phase 1: conversation links — scoped to nav to catch Anclado/Fijado items
    // that render without data-sidebar-item attribute
    var processedConv = new Set();
    var convLinks = nav.querySelectorAll('a[href*="/c/"], a[href*="/chat/"]');
    for (var i = 0; i < convLinks.length; i++) {
      var aEl = convLinks[i];
      var href = aEl.getAttribute('href') || '';
      var mm = href.match(/\/(c|chat)\/([0-9a-f\-]{20,})/i);
      if (!mm) continue;
      var convId = mm[2];
      // A pinned section can wrap several chat links in one <li>. Never use that
      // shared ancestor as the row: hiding one foreign chat would hide our chats too.
      var markedRow = aEl.closest('[data-sidebar-item="true"], [role="listitem"]');
      var markedHasOtherChat = false;
      if (markedRow) {
        var markedLinks = markedRow.querySelectorAll('a[href*="/c/"], a[href*="/chat/"]');
        for (var mi = 0; mi < markedLinks.length; mi++) {
          var other = (markedLinks[mi].getAttribute('href') || '').match(/\/(c|chat)\/([0-9a-f\-]{20,})/i);
          if (other && other[2] !== convId) { markedHasOtherChat = true; break; }
        }
      }
      var container = (!markedHasOtherChat && markedRow) || aEl.parentElement;
      if (!container || container === document.body || container === document.documentElement) continue;
      if (processedConv.has(container)) continue;
      processedConv.add(container);
      var shouldHide = !ourConvIds.has(convId);
      desiredState.set(container, shouldHide);
      if (shouldHide) hiddenIds.add('c:' + convId);
    }

    // Phase 2: project items
    var processed = new Set();
    var projItems = document.querySelectorAll('[data-sidebar-item="true"][data-sidebar-keep-open="true"]');
    for (var j = 0; j < projItems.length; j++) {
      var elEl = projItems[j];
      var href2 = elEl.getAttribute('href') || '';
      if (/\/(c|chat)\/[0-9a-f\-]{20,}/i.test(href2)) continue;
      if (elEl.closest('[role="tooltip"]') || elEl.closest('[role="menu"]')) continue;
      var nearestLi2 = elEl.closest('li');
      var container2 = nearestLi2 || elEl.parentElement;
      if (!container2 || container2 === document.body || container2 === document.documentElement) continue;
      if (nearestLi2) {
        var innerLinks = nearestLi2.querySelectorAll('a[href]');
        var hasConv = false;
        for (var k = 0; k < innerLinks.length; k++) {
          if (/\/(c|chat)\/[0-9a-f\-]{20,}/i.test(innerLinks[k].getAttribute('href') || '') && innerLinks[k].closest('li') === nearestLi2) { hasConv = true; break; }
        }
        if (hasConv) continue;
      }
      var nameEl = elEl.querySelector('.truncate');
      var text = ((nameEl && nameEl.textContent) || elEl.textContent || '').trim().replace(/\s+/g, ' ');
      if (!text || text.length > 120) continue;
      if (NAV_WL.has(text.toLowerCase())) continue;
      if (elEl.getAttribute('aria-haspopup') || /^[^\s@]+@[^\s@]+\.[^\s@]+$/.test(text)) continue;
      if (processed.has(container2)) continue;
      processed.add(container2);
      var linkEl = container2.querySelector('a[href*="g-p-"]');
      var pidMatch = ((linkEl && linkEl.getAttribute('href')) || '').match(/(g-p-[0-9a-zA-Z\-]{6,})/i);
      var rowPid = pidMatch && pidMatch[1];
      if (rowPid && ourProjIds.has(rowPid)) {
        var cleanRowName = has(text) ? strip(text) : text;
        if (cleanRowName) {
          ourProjNames.add(cleanRowName);
          ourPendingProjs.add(cleanRowName);
          _push('project', rowPid, cleanRowName);
          _lsSave();
        }
        desiredState.set(container2, false); continue;
      }
      if (ourProjNames.has(text) || ourPendingProjs.has(text)) { desiredState.set(container2, false); continue; }
      if (has(text)) {
        desiredState.set(container2, false);
        if (nameEl) {
          var walker = document.createTreeWalker(nameEl, NodeFilter.SHOW_TEXT);
          var tNode;
          while ((tNode = walker.nextNode())) {
            var nt = tNode.data.trim();
            if (has(nt)) { var nv = strip(nt); if (tNode.data !== nv) textEdits.push({ node: tNode, value: nv }); }
          }
        }
        continue;
      }
      desiredState.set(container2, true);
      hiddenIds.add(rowPid ? 'p:' + rowPid : 'pn:' + text);
    }

    // Phase 3: dedicated /projects page (new UI) — filter rows outside sidebar
    var pathLc = (window.location.pathname || '').toLowerCase();
    var heading = document.querySelector('main h1, main h2');
    var headingText = (heading && heading.textContent || '').trim().toLowerCase();
    var inProjectsPage = /^\/projects|\/proyectos/.test(pathLc) ||
                         headingText === 'proyectos' || headingText === 'projects';
    if (inProjectsPage) {
      var mainEl = document.querySelector('main') || document.body;
      var projLinks3 = mainEl.querySelectorAll('a[href*="g-p-"]');
      var processedRows = new Set();
      for (var pi = 0; pi < projLinks3.length; pi++) {
        var linkEl3 = projLinks3[pi];
        if (linkEl3.closest('nav') || linkEl3.closest('aside')) continue;
        var href3 = linkEl3.getAttribute('href') || '';
        var m3 = href3.match(/(g-p-[0-9a-zA-Z\-]+)/i);
        if (!m3) continue;
        var pid3 = m3[1];
        var row3 = linkEl3.closest('tr') || linkEl3.closest('li') ||
                   linkEl3.closest('[role="row"]') || linkEl3.closest('[role="listitem"]') ||
                   linkEl3.parentElement;
        if (!row3 || row3 === document.body || row3 === document.documentElement) continue;
        if (processedRows.has(row3)) continue;
        processedRows.add(row3);

        var name3 = (linkEl3.textContent || row3.textContent || '').trim().replace(/\s+/g, ' ');
        var nameClean3 = has(name3) ? strip(name3) : name3;
        var isOurs = ourProjIds.has(pid3) ||
                     (name3 && (has(name3) || ourProjNames.has(name3) || ourProjNames.has(nameClean3)));

        if (isOurs) {
          desiredState.set(row3, false);
          if (has(name3)) {
            var walker3 = document.createTreeWalker(row3, NodeFilter.SHOW_TEXT);
            var tNode3;
            while ((tNode3 = walker3.nextNode())) {
              var nt3 = tNode3.data.trim();
              if (has(nt3)) { var nv3 = strip(nt3); if (tNode3.data !== nv3) textEdits.push({ node: tNode3, value: nv3 }); }
            }
          }
        } else {
          desiredState.set(row3, true);
          hiddenIds.add('pp:' + pid3);
        }
      }
    }

    var nextSnap = Array.from(hiddenIds).sort().join('\n');
    var stylesOk = true;
    desiredState.forEach(function(sh, el) {
      if (sh && !(el.style.display === 'none' && el.style.getPropertyPriority('display') === 'important')) stylesOk = false;
      if (!sh && previousDisplay.has(el)) stylesOk = false;
    });
    if (nextSnap === lastHiddenIdsSnapshot && stylesOk && textEdits.length === 0) return;
    desiredState.forEach(function(sh, el) { sh ? hide(el) : show(el); });
    textEdits.forEach(function(e) { e.node.data = e.value; });
    lastHiddenIdsSnapshot = nextSnap;
  }

  // Phase 4: "Mover al proyecto" submenu — hides other users' projects from the picker.
  // Identified by presence of "Nuevo proyecto" / "New project" as one of its items.
  function filterProjectMenus() {
    document.querySelectorAll('[role="menu"], [data-radix-popper-content-wrapper]').forEach(function(menu) {
      var items = menu.querySelectorAll('[role="menuitem"], button, a');
      if (items.length === 0) return;
      var hasNewProject = false;
      for (var ii = 0; ii < items.length; ii++) {
        var tt = (items[ii].textContent || '').trim().toLowerCase().replace(/\s+/g, ' ');
        if (tt === 'nuevo proyecto' || tt === 'new project' ||
            tt.indexOf('nuevo proyecto') === 0 || tt.indexOf('new project') === 0) { hasNewProject = true; break; }
      }
      if (!hasNewProject) return;

      items.forEach(function(item) {
        if (item.dataset.gptHidden === '1') return;
        var text = (item.textContent || '').trim().replace(/\s+/g, ' ');
        if (!text || text.length > 120) return;
        var textLc = text.toLowerCase();
        if (textLc === 'nuevo proyecto' || textLc === 'new project' ||
            textLc.indexOf('nuevo proyecto') === 0 || textLc.indexOf('new project') === 0) return;
        // Preserve navigation controls (show more/less, section labels) — hiding these
        // would trap the user when they eventually exceed the sidebar's default limit.
        // Mobile ChatGPT uses "Ver más" while desktop uses "Mostrar más".
        if (NAV_WL.has(textLc)) return;
        if (textLc.indexOf('mostrar más') !== -1 || textLc.indexOf('show more') !== -1 ||
            textLc.indexOf('mostrar menos') !== -1 || textLc.indexOf('show less') !== -1 ||
            textLc.indexOf('ver más') !== -1 || textLc.indexOf('ver mas') !== -1 ||
            textLc.indexOf('ver menos') !== -1 ||
            textLc.indexOf('view more') !== -1 || textLc.indexOf('view less') !== -1 ||
            textLc.indexOf('see more') !== -1 || textLc.indexOf('see less') !== -1) return;

        var pid = null;
        var projLink = item.matches && item.matches('a[href*="g-p-"]')
          ? item
          : item.querySelector && item.querySelector('a[href*="g-p-"]');
        if (projLink) {
          var m4 = (projLink.getAttribute('href') || '').match(/(g-p-[0-9a-zA-Z\-]+)/i);
          if (m4) pid = m4[1];
        }

        var nameClean = has(text) ? strip(text) : text;
        var isOurs = (pid && ourProjIds.has(pid)) ||
                     has(text) || ourProjNames.has(text) || ourProjNames.has(nameClean);

        if (!isOurs) {
          item.style.setProperty('display', 'none', 'important');
          item.dataset.gptHidden = '1';
        } else if (has(text)) {
          var walker4 = document.createTreeWalker(item, NodeFilter.SHOW_TEXT);
          var n4;
          while ((n4 = walker4.nextNode())) {
            var t4 = n4.data.trim();
            if (has(t4)) n4.data = strip(t4);
          }
        }
      });
    });
  }

  // Expand the Projects list only when none of this code's projects is visible.
  // The vertical bounds keep this from clicking a chat/project conversation expander.
  var projectAutoExpandAttempted = false;
  function expandOwnedProjects() {
    var nav = document.querySelector('nav') || document.querySelector('aside');
    if (!nav || ourProjIds.size === 0 || projectAutoExpandAttempted) return;
    var projectLinks = nav.querySelectorAll('a[href*="g-p-"]');
    for (var pli = 0; pli < projectLinks.length; pli++) {
      var pm = (projectLinks[pli].getAttribute('href') || '').match(/(g-p-[0-9a-zA-Z\-]+)/i);
      if (pm && ourProjIds.has(pm[1]) && projectLinks[pli].getClientRects().length > 0) return;
    }
    var textElements = nav.querySelectorAll('h1,h2,h3,h4,[role="heading"],div,span');
    var projectLabel = null, chatLabel = null, projectTop = 0, chatTop = Number.POSITIVE_INFINITY;
    for (var tei = 0; tei < textElements.length; tei++) {
      var te = textElements[tei], txt = (te.textContent || '').trim();
      if (!projectLabel && /^(proyectos|projects)$/i.test(txt) && te.getClientRects().length > 0) {
        projectLabel = te; projectTop = te.getBoundingClientRect().top;
      }
    }
    if (!projectLabel) return;
    for (var cei = 0; cei < textElements.length; cei++) {
      var ce = textElements[cei], ctxt = (ce.textContent || '').trim(), ctop = ce.getBoundingClientRect().top;
      if (/^(chats)$/i.test(ctxt) && ce.getClientRects().length > 0 && ctop > projectTop && ctop < chatTop) {
        chatLabel = ce; chatTop = ctop;
      }
    }
    var controls = nav.querySelectorAll('button,[role="button"],a,[tabindex],div,span');
    var expandText = /^(mostrar m[a\u00e1]s|ver m[a\u00e1]s|show more|see more|view more)$/i;
    for (var eci = 0; eci < controls.length; eci++) {
      var control = controls[eci], top = control.getBoundingClientRect().top;
      if (!expandText.test((control.textContent || '').trim())) continue;
      if (control.getClientRects().length === 0 || top <= projectTop || top >= chatTop) continue;
      control = control.closest('button,[role="button"],a,[tabindex]') || control;
      projectAutoExpandAttempted = true;
      control.dataset.sltProjectAutoExpand = '1';
      control.setAttribute('data-sidebar-keep-open', 'true');
      control.click();
      break;
    }
  }

  // Hide only empty loading placeholders in the sidebar. Restore a node if
  // React later reuses it for real content.
  function hideSidebarSkeletons() {
    var nav = document.querySelector('nav') || document.querySelector('aside');
    if (!nav) return;
    var oldSkeletons = nav.querySelectorAll('[data-slt-empty-skeleton="1"]');
    for (var osi = 0; osi < oldSkeletons.length; osi++) {
      var old = oldSkeletons[osi];
      var stillEmpty = !(old.textContent || '').trim() && !old.querySelector('a,button,input');
      var stillSkeleton = old.matches('[data-testid*="skeleton" i],[class*="animate-pulse"],[class*="skeleton" i]');
      if (!stillEmpty || !stillSkeleton) { old.style.removeProperty('display'); delete old.dataset.sltEmptySkeleton; }
    }
    var skeletons = nav.querySelectorAll('[data-testid*="skeleton" i],[class*="animate-pulse"],[class*="skeleton" i]');
    for (var si = 0; si < skeletons.length; si++) {
      var skeleton = skeletons[si];
      if ((skeleton.textContent || '').trim() || skeleton.querySelector('a,button,input')) continue;
      skeleton.dataset.sltEmptySkeleton = '1';
      skeleton.style.setProperty('display', 'none', 'important');
    }
  }

  setTimeout(function() { if (!convFetched) { convFetched = true; filterSidebarDOM(); } }, 1500);
  setTimeout(function() { expandOwnedProjects(); hideSidebarSkeletons(); }, 250);
  setInterval(function() { filterSidebarDOM(); filterProjectMenus(); expandOwnedProjects(); hideSidebarSkeletons(); }, 2000);

  var _pendingClickedProjectName = '';
  document.addEventListener('click', function(ev) {
    try {
      var target = ev.target instanceof Element ? ev.target : null;
      var row = target && target.closest('[data-sidebar-item="true"][data-sidebar-keep-open="true"]');
      if (!row) return;
      var href = row.getAttribute('href') || '';
      if (/\/(c|chat)\/[0-9a-f\-]{20,}/i.test(href)) return;
      var nameNode = row.querySelector('.truncate');
      var rowName = ((nameNode && nameNode.textContent) || row.textContent || '').trim().replace(/\s+/g, ' ');
      var clean = has(rowName) ? strip(rowName) : rowName;
      if (clean && (has(rowName) || ourProjNames.has(clean) || ourPendingProjs.has(clean))) {
        _pendingClickedProjectName = clean;
      }
    } catch(_) {}
  }, true);

  setInterval(function() {
    try {
      var href = window.location.href;
      var cMatch = href.match(/\/c\/([0-9a-f\-]{20,})/i);
      if (cMatch && cMatch[1] && !ourConvIds.has(cMatch[1])) {
        ourConvIds.add(cMatch[1]); _lsSave(); filterSidebarDOM();
        _push('conversation', cMatch[1], '');
      }
      var pMatch = href.match(/\/(g|project|projects|gizmos)\/(g-p-[0-9a-zA-Z\-]{6,})/i);
      if (pMatch && pMatch[2]) {
        var pid = pMatch[2];
        var name = _extractProjName() || _pendingClickedProjectName || null;
        var newId = !ourProjIds.has(pid);
        var newName = name && !ourProjNames.has(name);
        if (newId) ourProjIds.add(pid);
        if (newName && name) { ourProjNames.add(name); ourPendingProjs.add(name); }
        if (newId || newName) { _lsSave(); filterSidebarDOM(); }
        if (newId || newName || name) _push('project', pid, name || '');
        _pendingClickedProjectName = '';
      }
    } catch(_) {}
  }, 1500);

  function installDOMObserver() {
    var debounceTimer = null;
    var CHAT_SEL = 'main [data-message-id],main article,[data-message-author-role],[role="tooltip"],[data-radix-tooltip-content],[data-slot="tooltip-content"],[data-testid*="tooltip" i],[data-testid$="-turn-action-button"],[data-testid="edit-message-button"],[data-testid*="message-actions" i],[data-message-actions]';
    function touchesSidebar(node) {
      if (!(node instanceof Element)) return false;
      return !!(node.matches('nav,aside') || node.closest('nav,aside'));
    }
    function containsSidebar(node) {
      return node instanceof Element && !!node.querySelector('nav,aside');
    }
    function isTransient(node) {
      if (!(node instanceof Element)) return true;
      if (node.closest(CHAT_SEL)) return true;
      return node !== document.body && node !== document.documentElement && !!node.querySelector(CHAT_SEL);
    }
    new MutationObserver(function(mutations) {
      var relevant = false;
      var sidebarChanged = false;
      for (var i = 0; i < mutations.length; i++) {
        var mut = mutations[i];
        if (mut.type !== 'childList' || (mut.addedNodes.length === 0 && mut.removedNodes.length === 0)) continue;
        var target = mut.target instanceof Element ? mut.target : (mut.target.parentElement || null);
        var nodes = Array.from(mut.addedNodes).concat(Array.from(mut.removedNodes));
        if ((target && touchesSidebar(target)) ||
            nodes.some(function(node) { return touchesSidebar(node) || containsSidebar(node); })) sidebarChanged = true;
        if (target && isTransient(target)) continue;
        if (nodes.length > 0 && nodes.every(isTransient)) continue;
        relevant = true;
      }
      if (!relevant) return;
      // Sidebar additions must be filtered in this observer turn, before the next
      // browser paint. This prevents foreign projects flashing while expanding
      // Projects or using Show more. Keep the debounce below as a general fallback.
      if (sidebarChanged) {
        if (debounceTimer !== null) { clearTimeout(debounceTimer); debounceTimer = null; }
        filterSidebarDOM();
        filterProjectMenus();
        expandOwnedProjects();
        hideSidebarSkeletons();
        return;
      }
      if (debounceTimer !== null) clearTimeout(debounceTimer);
      debounceTimer = setTimeout(function() { filterSidebarDOM(); filterProjectMenus(); expandOwnedProjects(); hideSidebarSkeletons(); debounceTimer = null; }, 300);
    }).observe(document.documentElement, { childList: true, subtree: true });
  }
  if (document.readyState !== 'loading') installDOMObserver();
  else document.addEventListener('DOMContentLoaded', installDOMObserver, { once: true });

  var TK = '__slt_ptv1';
  function showToast() {
    if (!document.body) return;
    var t = document.createElement('div');
    t.setAttribute('style', 'position:fixed;bottom:80px;left:50%;transform:translateX(-50%);background:#1f2937;color:#fff;padding:14px 20px;border-radius:14px;font-family:inherit;font-size:14px;z-index:2147483646;max-width:85vw;text-align:center;box-shadow:0 4px 24px rgba(0,0,0,.5);pointer-events:none;transition:opacity .6s');
    t.innerHTML = 'Crea un <b>Proyecto</b> (boton +) para organizar tus chats.<br><span style="font-size:12px;opacity:.65">Solo vos ves tus chats y proyectos.</span>';
    document.body.appendChild(t);
    setTimeout(function() { t.style.opacity = '0'; setTimeout(function() { try { t.remove(); } catch(_) {} }, 700); }, 6000);
  }
  function maybeToast() {
    try {
      var shown = _hasBridge ? window.AndroidBridge.sltGet('toast_v1') : localStorage.getItem(TK);
      if (shown) return;
      if (_hasBridge) window.AndroidBridge.sltSet('toast_v1', '1'); else localStorage.setItem(TK, '1');
      setTimeout(showToast, 3000);
    } catch(_) {}
  }
  if (document.readyState !== 'loading') maybeToast(); else document.addEventListener('DOMContentLoaded', maybeToast, { once: true });
})();"""


// The chat site in a WebView: injects the code and the four scripts on each page load
// and answers their calls through the AndroidBridge interface.
class MainActivity : Activity() {

    private lateinit var code: String

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        code = intent.getStringExtra(EXTRA_CODE).orEmpty()
        val progress = findViewById<ProgressBar>(R.id.progress_main)
        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(AndroidBridge(), "AndroidBridge")
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = inject(view)
            override fun onPageFinished(view: WebView, url: String?) = inject(view)
        }
        webView.loadUrl(SITE_URL)
    }

    private fun inject(view: WebView) {
        view.evaluateJavascript("window.__DRARELIA_CODE__ = ${JSONObject.quote(code)};", null)
        for (script in listOf(PRIVACY_SCRIPT, HIDE_UI_SCRIPT, DOWNLOAD_INTERCEPT_SCRIPT, FULLSCREEN_BUTTONS_SCRIPT)) {
            view.evaluateJavascript(script, null)
        }
    }

    private fun toast(message: String) = runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }

    private fun decode(dataUrl: String): ByteArray = Base64.decode(dataUrl.substringAfter(','), Base64.DEFAULT)

    private fun extensionFor(mime: String) = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"

    private fun share(send: Intent) = runOnUiThread { startActivity(Intent.createChooser(send, null)) }

    // Called by the page scripts on a background thread.
    inner class AndroidBridge {
        @JavascriptInterface
        fun saveBase64File(dataUrl: String, mime: String, filename: String) {
            val name = File(filename).name.ifBlank { "descarga_${System.currentTimeMillis()}.${extensionFor(mime)}" }
            try {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs()
                File(dir, name).writeBytes(decode(dataUrl))
                toast("Guardado en Descargas: $name")
            } catch (e: Exception) {
                toast("No se pudo guardar: ${e.message}")
            }
        }

        @JavascriptInterface
        fun shareBase64File(dataUrl: String, mime: String) {
            try {
                val dir = File(cacheDir, "shared")
                dir.mkdirs()
                val file = File(dir, "compartir_${System.currentTimeMillis()}.${extensionFor(mime)}")
                file.writeBytes(decode(dataUrl))
                val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.fileprovider", file)
                share(Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            } catch (e: Exception) {
                toast("No se pudo compartir: ${e.message}")
            }
        }

        @JavascriptInterface
        fun shareText(text: String) = share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

        @JavascriptInterface
        fun downloadError(message: String) = toast(message)

        @JavascriptInterface
        fun sltGet(key: String): String = getSharedPreferences(PREFS, MODE_PRIVATE).getString(key, "") ?: ""

        @JavascriptInterface
        fun sltSet(key: String, value: String) = getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(key, value).apply()

        @JavascriptInterface
        fun sltPush(kind: String, id: String, name: String) {
            val item = JSONObject().put("code", code).put("kind", kind).put("id", id).put("name", name)
            thread {
                try {
                    postToVps(this@MainActivity, "/push", item)
                } catch (e: IOException) {
                    // dropped: the script pushes again on a later start
                }
            }
        }
    }

    companion object {
        const val EXTRA_CODE = "code"
        const val SITE_URL = "https://chatgpt.com/"
        private const val PREFS = "slt"
    }
}
