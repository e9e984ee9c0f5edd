/* DSH 本地版 API 兼容层：在页面脚本之前补齐旧 WebView 缺少的 API，已补项记录在 window.__DSH_POLY__.applied。 */
(function () {
  var poly = window.__DSH_POLY__ = window.__DSH_POLY__ || { applied: [] };
  function add(name, target, key, value) {
    if (target && typeof target[key] !== 'function') {
      Object.defineProperty(target, key, { value: value, writable: true, configurable: true });
      poly.applied.push(name);
    }
  }
  add('Object.hasOwn', Object, 'hasOwn', function (o, k) {
    return Object.prototype.hasOwnProperty.call(o, k);
  });
  add('Array.prototype.at', Array.prototype, 'at', function (i) {
    i = Math.trunc(i) || 0;
    return this[i < 0 ? this.length + i : i];
  });
  add('String.prototype.replaceAll', String.prototype, 'replaceAll', function (s, r) {
    if (s instanceof RegExp) return this.replace(s, r);
    return this.split(String(s)).join(r);
  });
  add('Promise.withResolvers', Promise, 'withResolvers', function () {
    var out = {};
    out.promise = new Promise(function (res, rej) { out.resolve = res; out.reject = rej; });
    return out;
  });
  if (typeof crypto !== 'undefined') {
    add('crypto.randomUUID', crypto, 'randomUUID', function () {
      var b = crypto.getRandomValues(new Uint8Array(16));
      b[6] = (b[6] & 0x0f) | 0x40;
      b[8] = (b[8] & 0x3f) | 0x80;
      var h = Array.prototype.map.call(b, function (x) { return (x + 0x100).toString(16).slice(1); }).join('');
      return h.slice(0, 8) + '-' + h.slice(8, 12) + '-' + h.slice(12, 16) + '-' + h.slice(16, 20) + '-' + h.slice(20);
    });
  }
  if (typeof AbortSignal !== 'undefined' && typeof AbortController !== 'undefined') {
    add('AbortSignal.timeout', AbortSignal, 'timeout', function (ms) {
      var c = new AbortController();
      setTimeout(function () { c.abort(new DOMException('signal timed out', 'TimeoutError')); }, ms);
      return c.signal;
    });
    add('AbortSignal.any', AbortSignal, 'any', function (signals) {
      var c = new AbortController();
      Array.prototype.forEach.call(signals, function (s) {
        if (s.aborted) c.abort(s.reason);
        else s.addEventListener('abort', function () { c.abort(s.reason); });
      });
      return c.signal;
    });
  }
})();
