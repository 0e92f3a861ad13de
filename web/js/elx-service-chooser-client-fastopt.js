// The service chooser's client script in its plainest form: lists the user's modules, pinned ones first, and the
// recent files.
function JSLauncher() {
  var list = document.getElementById("items");
  function add(label, url) {
    var li = document.createElement("li"), a = document.createElement("a");
    a.textContent = label;
    a.href = "/" + url.replace(/^\//, "");
    li.appendChild(a);
    list.appendChild(li);
  }
  fetch("user-modules").then(function (r) { return r.json(); }).then(function (sc) {
    sc.services.sort(function (a, b) {
      return (sc.prefs.pinned.indexOf(b.id) >= 0) - (sc.prefs.pinned.indexOf(a.id) >= 0) || a.name.localeCompare(b.name);
    }).forEach(function (s) { add(s.name, s.url); });
    sc.recent.forEach(function (f) { add(f.label, f.url); });
  });
}
