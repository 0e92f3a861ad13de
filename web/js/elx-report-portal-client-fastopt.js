// The report portal's client script in its plainest form: lists the user's recent and shared results, each linked
// to its view.
function JSLauncher() {
  var list = document.getElementById("items");
  [["recent-results", "my-result/"], ["shared-results", "shared-result/"]].forEach(function (kind) {
    fetch(kind[0]).then(function (r) { return r.json(); }).then(function (results) {
      results.forEach(function (result) {
        var li = document.createElement("li"), a = document.createElement("a");
        a.textContent = result.label;
        a.href = kind[1] + encodeURIComponent(result.contentId);
        li.appendChild(a);
        list.appendChild(li);
      });
    });
  });
}
