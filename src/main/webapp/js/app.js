/*
 * Script of the core views: REST helpers, signature pad, checksum encryption for the stored
 * signature and the document viewer of the signing page. Plain browser JavaScript, no libraries.
 */
var IS2 = (function () {
	"use strict";

	function meta(name) {
		var m = document.querySelector('meta[name="' + name + '"]');
		return m ? m.getAttribute("content") : null;
	}

	var cfg = window.inSignConfig || {};
	var ctx = cfg.contextPath != null ? cfg.contextPath : (meta("ctx") || "");

	function msg(key, fallback) {
		return (cfg.messages && cfg.messages[key]) || fallback || key;
	}

	function url(path, params) {
		var q = [];
		for (var k in params || {}) {
			if (params[k] != null) {
				q.push(encodeURIComponent(k) + "=" + encodeURIComponent(params[k]));
			}
		}
		return ctx + path + (q.length ? (path.indexOf("?") < 0 ? "?" : "&") + q.join("&") : "");
	}

	/** Sends a request; JSON bodies are serialised; resolves with the parsed JSON answer. */
	function request(method, path, params, body) {
		var headers = { "Accept": "application/json", "X-Requested-With": "XMLHttpRequest" };
		var csrfHeader = meta("_csrf_header");
		if (csrfHeader) {
			headers[csrfHeader] = meta("_csrf");
		}
		if (body !== undefined) {
			headers["Content-Type"] = "application/json";
		}
		return fetch(url(path, params), {
			method: method, headers: headers, credentials: "same-origin",
			body: body !== undefined ? JSON.stringify(body) : undefined
		}).then(function (r) {
			return r.text().then(function (t) {
				var data;
				try { data = t ? JSON.parse(t) : {}; } catch (e) { data = { error: 1, message: t }; }
				if (!r.ok && !data.error) { data.error = r.status; }
				return data;
			});
		});
	}

	/* ---- SHA-256 (hex of the UTF-8 bytes), as SHA256Checksum on the server ---- */
	function utf8(s) {
		return new TextEncoder().encode(s);
	}

	function sha256hex(str) {
		var K = [0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
			0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
			0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
			0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
			0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
			0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
			0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
			0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2];
		var H = [0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a, 0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19];
		var b = utf8(str), n = b.length, total = ((n + 9 + 63) >> 6) << 6;
		var m = new Uint8Array(total);
		m.set(b);
		m[n] = 0x80;
		var bits = n * 8;
		for (var i = 0; i < 8; i++) {
			m[total - 1 - i] = Math.floor(bits / Math.pow(2, 8 * i)) & 0xff;
		}
		var w = new Array(64);
		function rotr(x, r) { return (x >>> r) | (x << (32 - r)); }
		for (var off = 0; off < total; off += 64) {
			for (var t = 0; t < 64; t++) {
				if (t < 16) {
					w[t] = (m[off + 4 * t] << 24) | (m[off + 4 * t + 1] << 16) | (m[off + 4 * t + 2] << 8) | m[off + 4 * t + 3];
				} else {
					var s0 = rotr(w[t - 15], 7) ^ rotr(w[t - 15], 18) ^ (w[t - 15] >>> 3);
					var s1 = rotr(w[t - 2], 17) ^ rotr(w[t - 2], 19) ^ (w[t - 2] >>> 10);
					w[t] = (w[t - 16] + s0 + w[t - 7] + s1) | 0;
				}
			}
			var a = H[0], bb = H[1], c = H[2], d = H[3], e = H[4], f = H[5], g = H[6], h = H[7];
			for (t = 0; t < 64; t++) {
				var t1 = (h + (rotr(e, 6) ^ rotr(e, 11) ^ rotr(e, 25)) + ((e & f) ^ (~e & g)) + K[t] + w[t]) | 0;
				var t2 = ((rotr(a, 2) ^ rotr(a, 13) ^ rotr(a, 22)) + ((a & bb) ^ (a & c) ^ (bb & c))) | 0;
				h = g; g = f; f = e; e = (d + t1) | 0; d = c; c = bb; bb = a; a = (t1 + t2) | 0;
			}
			H = [H[0] + a, H[1] + bb, H[2] + c, H[3] + d, H[4] + e, H[5] + f, H[6] + g, H[7] + h].map(function (x) { return x | 0; });
		}
		return H.map(function (x) { return ("0000000" + (x >>> 0).toString(16)).slice(-8); }).join("");
	}

	/* ---- RSA PKCS#1 v1.5 encryption with the PEM public key ("checkkey") ---- */
	function derItem(bytes, pos) {
		var tag = bytes[pos], len = bytes[pos + 1], p = pos + 2;
		if (len & 0x80) {
			var cnt = len & 0x7f;
			len = 0;
			for (var i = 0; i < cnt; i++) { len = len * 256 + bytes[p++]; }
		}
		return { tag: tag, start: p, end: p + len };
	}

	function toBigInt(bytes) {
		var hex = "0";
		for (var i = 0; i < bytes.length; i++) { hex += ("0" + bytes[i].toString(16)).slice(-2); }
		return BigInt("0x" + hex);
	}

	function parsePublicKey(pem) {
		var bin = atob(pem.replace(/-----[^-]+-----/g, "").replace(/\s+/g, ""));
		var der = new Uint8Array(bin.length);
		for (var i = 0; i < bin.length; i++) { der[i] = bin.charCodeAt(i); }
		var top = derItem(der, 0), first = derItem(der, top.start), seq = top;
		if (first.tag === 0x30) { // SubjectPublicKeyInfo: skip the algorithm, open the bit string
			var bits = derItem(der, first.end);
			seq = derItem(der, bits.start + 1);
		}
		var n = derItem(der, seq.start), e = derItem(der, n.end);
		var nBytes = der.subarray(n.start, n.end);
		while (nBytes.length && nBytes[0] === 0) { nBytes = nBytes.subarray(1); }
		return { n: toBigInt(nBytes), e: toBigInt(der.subarray(e.start, e.end)), k: nBytes.length };
	}

	function modPow(b, e, m) {
		var r = 1n;
		b %= m;
		while (e > 0n) {
			if (e & 1n) { r = (r * b) % m; }
			b = (b * b) % m;
			e >>= 1n;
		}
		return r;
	}

	/** Encrypts the bytes block by block (k - 11 bytes each); returns the concatenated blocks. */
	function rsaEncrypt(key, data) {
		var max = key.k - 11, out = [];
		for (var off = 0; off === 0 || off < data.length; off += max) {
			var chunk = data.subarray(off, Math.min(off + max, data.length));
			var block = new Uint8Array(key.k), pad = key.k - 3 - chunk.length;
			block[1] = 2;
			var rnd = new Uint8Array(pad);
			crypto.getRandomValues(rnd);
			for (var i = 0; i < pad; i++) { block[2 + i] = rnd[i] || 1 + (i % 254); }
			block.set(chunk, 3 + pad);
			var c = modPow(toBigInt(block), key.e, key.n).toString(16);
			c = c.padStart(key.k * 2, "0");
			for (i = 0; i < key.k; i++) { out.push(parseInt(c.substr(i * 2, 2), 16)); }
		}
		return new Uint8Array(out);
	}

	function hex(bytes) {
		return Array.prototype.map.call(bytes, function (x) { return ("0" + x.toString(16)).slice(-2); }).join("");
	}

	function base64(bytes) {
		var s = "";
		for (var i = 0; i < bytes.length; i++) { s += String.fromCharCode(bytes[i]); }
		return btoa(s);
	}

	/**
	 * Builds signatureDataEncrypted as InSignStoreService reads it: the biometric data (the
	 * strokes, encrypted with the key) in base64, ":::" and the encrypted SHA-256 of that text.
	 */
	function encryptSignatureData(pem, strokes) {
		var bio = utf8(JSON.stringify({ strokes: strokes, created: new Date().toISOString() }));
		var key = pem ? parsePublicKey(pem) : null;
		var bioText = base64(key ? rsaEncrypt(key, bio) : bio);
		if (!key) {
			return bioText;
		}
		return bioText + ":::" + hex(rsaEncrypt(key, utf8(sha256hex(bioText))));
	}

	/* ---- Signature pad on a canvas ---- */
	function SignaturePad(canvas) {
		var self = this, ctx2d = canvas.getContext("2d"), drawing = false, t0 = 0;
		this.canvas = canvas;
		this.strokes = [];
		ctx2d.lineWidth = 2.5;
		ctx2d.lineCap = "round";
		ctx2d.lineJoin = "round";
		ctx2d.strokeStyle = "#000";

		function point(ev) {
			var r = canvas.getBoundingClientRect();
			return [Math.round((ev.clientX - r.left) * canvas.width / r.width), Math.round((ev.clientY - r.top) * canvas.height / r.height),
				Math.round(performance.now() - t0), ev.pressure || 0];
		}
		canvas.addEventListener("pointerdown", function (ev) {
			ev.preventDefault();
			canvas.setPointerCapture(ev.pointerId);
			if (!self.strokes.length) { t0 = performance.now(); }
			drawing = true;
			var p = point(ev);
			self.strokes.push([p]);
			ctx2d.beginPath();
			ctx2d.moveTo(p[0], p[1]);
			ctx2d.lineTo(p[0] + 0.1, p[1] + 0.1);
			ctx2d.stroke();
		});
		canvas.addEventListener("pointermove", function (ev) {
			if (!drawing) { return; }
			var p = point(ev);
			self.strokes[self.strokes.length - 1].push(p);
			ctx2d.lineTo(p[0], p[1]);
			ctx2d.stroke();
		});
		["pointerup", "pointercancel", "pointerleave"].forEach(function (n) {
			canvas.addEventListener(n, function () { drawing = false; });
		});
	}
	SignaturePad.prototype.clear = function () {
		this.canvas.getContext("2d").clearRect(0, 0, this.canvas.width, this.canvas.height);
		this.strokes = [];
	};
	SignaturePad.prototype.isEmpty = function () {
		return this.strokes.length === 0;
	};
	SignaturePad.prototype.toDataURL = function () {
		return this.canvas.toDataURL("image/png");
	};

	/** Stores the pad's signature for one field through /rest/store/signature. */
	function storeSignature(sessionid, docid, field, pad) {
		var body = {
			sessionid: sessionid,
			clienttype: "pc",
			docid: docid,
			signatureid: field.id,
			position: field.position,
			deviceid: "browser",
			signatureBitmap: pad.toDataURL(),
			signatureDataEncrypted: encryptSignatureData(cfg.checkkey, pad.strokes)
		};
		return request("POST", "/rest/store/signature", null, body);
	}

	/* ---- Dialog with a signature pad ---- */
	function openPad(title, onStore) {
		var dlg = document.getElementById("sigdialog");
		var canvas = document.getElementById("sigcanvas");
		var pad = dlg.pad || (dlg.pad = new SignaturePad(canvas));
		pad.clear();
		document.getElementById("sigtitle").textContent = (title || "").replace(/<br\s*\/?>/gi, "\n");
		document.getElementById("sigerror").textContent = "";
		dlg.onStore = onStore;
		dlg.hidden = false;
		if (!dlg.wired) {
			dlg.wired = true;
			document.getElementById("sigclear").onclick = function () { pad.clear(); };
			document.getElementById("sigcancel").onclick = function () { dlg.hidden = true; };
			document.getElementById("sigstore").onclick = function () {
				if (pad.isEmpty()) {
					document.getElementById("sigerror").textContent = msg("alert.error.blankbitmapreceived", "Bitte unterschreiben Sie im Feld.");
					return;
				}
				dlg.onStore(pad).then(function (res) {
					if (res && res.error) {
						document.getElementById("sigerror").textContent = res.message || ("Fehler " + res.error);
					} else {
						dlg.hidden = true;
					}
				});
			};
		}
	}

	/* ---- Document viewer of the signing page ---- */
	function el(tag, cls, text) {
		var e = document.createElement(tag);
		if (cls) { e.className = cls; }
		if (text != null) { e.textContent = text; }
		return e;
	}

	function renderDocuments(container, sessionid, afterStore) {
		var stamp = Date.now();
		return request("GET", "/get/documents/full", { sessionid: sessionid, includeAnnotations: true }).then(function (data) {
			container.innerHTML = "";
			if (data.error) {
				container.appendChild(el("p", "error", data.message || ("Fehler " + data.error)));
				return data;
			}
			var open = 0;
			(data.documents || []).forEach(function (doc) {
				var section = el("section", "document");
				section.appendChild(el("h2", null, doc.displayname));
				var pages = [];
				for (var p = 0; p < (doc.numberofpages || 0); p++) {
					var page = el("div", "page");
					var img = el("img");
					img.alt = doc.displayname + " " + (p + 1);
					img.src = url("/image/getdocumentpageimage", { sessionid: sessionid, docid: doc.docid, page: p, t: stamp });
					page.appendChild(img);
					section.appendChild(page);
					pages.push(page);
				}
				(doc.annotations || []).forEach(function (a) {
					if (a.type !== "signature_marker" || !a.position || !pages[a.position.page || 0]) {
						return;
					}
					var pos = a.position, box = el("button", "sigfield" + (a.signatureBitmap ? " signed" : "") + (a.required ? " required" : ""));
					box.type = "button";
					box.style.left = (pos.x0 * 100) + "%";
					box.style.top = (pos.y0 * 100) + "%";
					box.style.width = (pos.w * 100) + "%";
					box.style.height = (pos.h * 100) + "%";
					box.title = a.displayname || a.id;
					if (a.signatureBitmap) {
						box.disabled = true;
						box.textContent = "\u2713";
					} else {
						open += a.required ? 1 : 0;
						box.textContent = msg("signature.field.label", "Hier unterschreiben");
						box.onclick = function () {
							openPad(a.text || a.displayname || a.id, function (pad) {
								return storeSignature(sessionid, doc.docid, a, pad).then(function (res) {
									if (!res.error) { renderDocuments(container, sessionid, true); }
									return res;
								});
							});
						};
					}
					pages[pos.page || 0].appendChild(box);
				});
				container.appendChild(section);
			});
			var status = document.getElementById("openfields");
			if (status) {
				status.textContent = open > 0 ? open + " " + msg("signature.open", "Pflichtunterschrift(en) offen") : msg("signature.complete", "Alle Pflichtunterschriften geleistet");
			}
			// workflow.finish.after.last.sign: the last mandatory signature finishes the session
			var finish = document.getElementById("finishform");
			if (afterStore && open === 0 && cfg.finishAfterLastSign && finish) {
				finish.submit();
			}
			return data;
		});
	}

	/** The finish form sends the client info (device data) the extern finish endpoint expects. */
	function clientInfo() {
		return JSON.stringify({ userAgent: navigator.userAgent, clientPlatform: navigator.platform, referer: document.referrer,
			browserWidth: window.innerWidth, browserHeight: window.innerHeight, screenWidth: screen.width, screenHeight: screen.height });
	}

	return {
		ctx: ctx, config: cfg, msg: msg, url: url, request: request,
		sha256hex: sha256hex, encryptSignatureData: encryptSignatureData,
		SignaturePad: SignaturePad, storeSignature: storeSignature, openPad: openPad,
		renderDocuments: renderDocuments, clientInfo: clientInfo
	};
})();

/* Client errors go to /tracekit when the page enables it (logging.tracekit). */
window.addEventListener("error", function (ev) {
	if (document.body && document.body.getAttribute("data-tracekit") === "true") {
		IS2.request("POST", "/tracekit", { sessionid: IS2.config.sessionid || document.body.getAttribute("data-sessionid") }, { message: String(ev.message), url: ev.filename, line: ev.lineno, column: ev.colno, page: location.pathname });
	}
});
