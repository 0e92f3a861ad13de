// The identity module's client script in its plainest form: the page's launcher (the page works through its routes).
function JSLauncher() {}
