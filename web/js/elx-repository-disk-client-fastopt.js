// The repository's client script in its plainest form: lists the folder named by the page's anchor (else the root)
// through the navigator route, folders linked by anchor and files to their inline view.
function JSLauncher() {
  var path = decodeURIComponent(location.hash.substring(1)) || "/";
  fetch("navigator?path=" + encodeURIComponent(path)).then(function (r) { return r.json(); }).then(function (node) {
    var list = document.getElementById("items");
    (node.children || node.folder.children).forEach(function (item) {
      var li = document.createElement("li"), a = document.createElement("a");
      a.textContent = item.path + (item.tags ? " [" + item.tags + "]" : "");
      a.href = "length" in item ? "inline?path=" + encodeURIComponent(item.path) : "#" + item.path;
      li.appendChild(a);
      list.appendChild(li);
    });
  });
  window.onhashchange = function () { location.reload(); };
}
