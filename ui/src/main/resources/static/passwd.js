// The server never sees the password: the form posts HMAC-SHA256(key = lower-cased email, password) as hex.
function hashPassword(form) {
	var enc = new TextEncoder();
	crypto.subtle.importKey('raw', enc.encode(form.email.value.trim().toLowerCase()), { name: 'HMAC', hash: 'SHA-256' }, false, ['sign'])
		.then(function (key) { return crypto.subtle.sign('HMAC', key, enc.encode(form.querySelector('#password').value)); })
		.then(function (sig) {
			form.passwd.value = Array.from(new Uint8Array(sig)).map(function (b) { return ('0' + b.toString(16)).slice(-2); }).join('');
			form.submit();
		});
	return false;
}
