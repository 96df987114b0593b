/*
 * The mini-app bridge injected into workbench app pages. window.im.<api>(params) sends
 * {id, api, params} to the host through __imBridge and returns a Promise settled by the host's
 * reply {id, code, data | msg} (code 0 resolves with data, any other code rejects with {code, msg}).
 * im.on(event, fn) hears the host's events {event, data} (pageShow, pageHide, themeChange,
 * navRightButtonClick). The page tells the host it has loaded (__loaded), and hands it files the
 * page downloads from blob: or data: links (__saveFile). __IMSDK_CONFIG__ is replaced by the host
 * with {version, apis, token}; the token stays in this closure and goes with each legacy call.
 */
(function () {
  if (window.im && window.im.__host) return;
  var config = __IMSDK_CONFIG__;
  var bridge = window.__imBridge;
  var pending = {};
  var listeners = {};
  var seq = 0;

  function post(message) {
    var text = JSON.stringify(message);
    if (bridge && typeof bridge.postMessage === 'function') bridge.postMessage(text);
    else if (bridge && typeof bridge.invoke === 'function') bridge.invoke(text, config.token);
  }

  function receive(message) {
    if (typeof message === 'string') {
      try { message = JSON.parse(message); } catch (e) { return; }
    }
    if (!message) return;
    if (message.event) {
      (listeners[message.event] || []).slice().forEach(function (fn) {
        try { fn(message.data || {}); } catch (e) { setTimeout(function () { throw e; }); }
      });
      return;
    }
    var call = pending[message.id];
    if (!call) return;
    delete pending[message.id];
    if (message.code === 0) call.resolve(message.data || {});
    else call.reject({ code: message.code, msg: message.msg || '' });
  }

  function call(api, params) {
    return new Promise(function (resolve, reject) {
      var id = 'im' + (++seq) + '_' + Date.now();
      pending[id] = { resolve: resolve, reject: reject };
      post({ id: id, api: api, params: params || {} });
    });
  }

  // Modern bridge: replies and events arrive as messages on __imBridge. Legacy bridge: the host
  // calls window.__imsdkReceive.
  if (bridge && typeof bridge.postMessage === 'function') {
    bridge.onmessage = function (event) { receive(event.data); };
  }
  window.__imsdkReceive = receive;

  var im = {
    __host: true,
    version: config.version,
    apis: config.apis,
    call: call,
    on: function (event, fn) { (listeners[event] = listeners[event] || []).push(fn); },
    off: function (event, fn) {
      var list = listeners[event] || [];
      var i = list.indexOf(fn);
      if (i >= 0) list.splice(i, 1);
    },
  };
  config.apis.forEach(function (api) {
    im[api] = function (params) { return call(api, params); };
  });
  window.im = im;

  function loaded() { post({ id: 'loaded', api: '__loaded', params: {} }); }
  if (document.readyState === 'complete') loaded();
  else window.addEventListener('load', loaded);

  // A file the page offers from a blob: or data: link is read here and handed to the host, which
  // saves it to Downloads (at most 20 MB).
  var LIMIT = 20 * 1024 * 1024;
  document.addEventListener('click', function (event) {
    var a = event.target && event.target.closest ? event.target.closest('a[href]') : null;
    if (!a) return;
    var href = a.getAttribute('href') || '';
    if (!/^(blob|data):/i.test(href)) return;
    event.preventDefault();
    var name = a.getAttribute('download') || 'download';
    fetch(href).then(function (r) { return r.blob(); }).then(function (blob) {
      if (blob.size > LIMIT) {
        post({ id: 'save', api: '__saveFile', params: { name: name, too_large: true } });
        return;
      }
      var reader = new FileReader();
      reader.onload = function () {
        var url = String(reader.result);
        post({ id: 'save', api: '__saveFile', params: { name: name, mime: blob.type, data: url.substring(url.indexOf(',') + 1) } });
      };
      reader.onerror = function () {
        post({ id: 'save', api: '__saveFile', params: { name: name, failed: true } });
      };
      reader.readAsDataURL(blob);
    }, function () {
      post({ id: 'save', api: '__saveFile', params: { name: name, failed: true } });
    });
  }, true);
})();
