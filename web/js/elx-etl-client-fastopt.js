// The etl module's client script in its plainest form: the page logic its launcher starts.
function Frame() {}
