// The docx-engine's client script in its plainest form: a form of the launch panel's items (elx.panel) posted to the
// render-form route with the template path.
function DocXRender(path) {
  var form = document.createElement("form");
  form.method = "POST"; form.action = "api/v1/render-form";
  var hidden = document.createElement("input");
  hidden.type = "hidden"; hidden.name = "docx"; hidden.value = path;
  form.appendChild(hidden);
  (elx.panel || []).forEach(function (item) {
    var label = document.createElement("label"), input = document.createElement("input");
    label.textContent = item.label + " ";
    input.name = item.id;
    label.appendChild(input);
    form.appendChild(label);
  });
  var submit = document.createElement("button");
  submit.textContent = "Render";
  form.appendChild(submit);
  document.body.appendChild(form);
}
