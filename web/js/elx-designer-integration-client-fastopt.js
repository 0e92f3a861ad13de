// The designer integration client script in its plainest form: the page's launcher (the designer uses the routes).
function JSLauncher() {}
