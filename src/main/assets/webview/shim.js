/* DSH 本地版页面运行时补丁：target=_blank 的外部链接交给 window.DSHNative.openExternal（系统浏览器）。 */
(function () {
  if (window.__DSH_SHIM__) return;
  window.__DSH_SHIM__ = { version: 1 };
  document.addEventListener('click', function (e) {
    var a = e.target && e.target.closest ? e.target.closest('a[target=_blank][href]') : null;
    if (!a || !window.DSHNative || a.href.indexOf(location.origin) === 0) return;
    if (window.DSHNative.openExternal(a.href)) e.preventDefault();
  }, true);
})();
