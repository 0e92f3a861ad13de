// The users, roles, privileges and api-tokens client script in its plainest form: each page's launcher (the pages
// work through their data routes).
function UsersLauncher() {}
function RolesLauncher() {}
function PrivilegesLauncher() {}
function APITokensLauncher() {}
