// The kernel's client script in its plainest form: the error page (its content is filled in on the server).
function ErrorPage() {}
