// The report engines' client script in its plainest form (the rml-engine's page and the ds-engine's, which loads this
// script too): a form of the launch panel's items (elx.panel) posted to the module's form route with the report path.
function ElxReportForm(route, pathField, path) {
  var form = document.createElement("form");
  form.method = "POST"; form.action = route;
  var hidden = document.createElement("input");
  hidden.type = "hidden"; hidden.name = pathField; hidden.value = path;
  form.appendChild(hidden);
  (elx.panel || []).forEach(function (item) {
    var label = document.createElement("label"), input = document.createElement("input");
    label.textContent = item.label + " ";
    input.name = item.id;
    if (item.setup && item.setup.value !== undefined) input.value = item.setup.value;
    label.appendChild(input);
    form.appendChild(label);
  });
  var submit = document.createElement("button");
  submit.textContent = "Run";
  form.appendChild(submit);
  document.body.appendChild(form);
}
function RMLRender(path) { ElxReportForm("render-form", "rml", path); }
function DSGenerate(path) { ElxReportForm("generate-form", "ds", path); }
