/*
 * Stand-in for the page side of a browser's Java plug-in (browsers run no applets). Served by the
 * plug-in stand-in (stub.plugin.PluginHost) at /plugin.js; a page includes it with
 *   <script src="http://127.0.0.1:8086/plugin.js"></script>
 * For each <applet> element, in the page or added later, it asks the stand-in to load the applet
 * (code, archive, codebase resolved against the page, name, size, <param>s) and gives the element a
 * function per public method of the applet. A call is forwarded synchronously and returns what the
 * method returned: a boolean, a number, a string, or null (undefined for void); an exception in the
 * applet is thrown here as an Error. Removing the element (or leaving the page) unloads the applet.
 */
(function () {
	var base = document.currentScript.src.replace(/[^\/]*$/, "");

	function post(path, fields) {
		var body = [];
		for (var k in fields) {
			body.push(encodeURIComponent(k) + "=" + encodeURIComponent(fields[k]));
		}
		var x = new XMLHttpRequest();
		x.open("POST", base + path, false);
		x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
		x.send(body.join("&"));
		if (x.status == 0 || x.status >= 400) {
			throw new Error(x.responseText || "Java plug-in stand-in not reachable at " + base);
		}
		return x;
	}

	function invoke(id, method, args) {
		var f = {id: id, method: method, argc: args.length};
		for (var i = 0; i < args.length; i++) {
			if (args[i] != null) {
				f["arg" + i] = String(args[i]);
			}
		}
		var x = post("invoke", f);
		var type = x.getResponseHeader("X-Java-Type");
		if (x.status == 204) {
			return type == "void" ? undefined : null;
		}
		if (/^(boolean|java\.lang\.Boolean)$/.test(type)) {
			return x.responseText == "true";
		}
		if (/^(int|long|short|byte|float|double|java\.lang\.(Integer|Long|Short|Byte|Float|Double))$/.test(type)) {
			return Number(x.responseText);
		}
		return x.responseText;
	}

	function load(el) {
		if (el.__pluginId) {
			return;
		}
		var f = {
			code: el.getAttribute("code") || "",
			archive: el.getAttribute("archive") || "",
			codebase: el.getAttribute("codebase") || "",
			documentbase: location.href,
			name: el.getAttribute("name") || "",
			width: el.getAttribute("width") || el.style.width,
			height: el.getAttribute("height") || el.style.height
		};
		var ps = el.getElementsByTagName("param");
		for (var i = 0; i < ps.length; i++) {
			f["param." + ps[i].getAttribute("name")] = ps[i].getAttribute("value") || "";
		}
		try {
			var lines = post("load", f).responseText.split("\n");
		} catch (e) {
			console.error("Java plug-in stand-in: failed to load " + f.code + ": " + e.message);
			return;
		}
		el.__pluginId = lines[0];
		lines.slice(1).forEach(function (m) {
			el[m] = function () {
				return invoke(el.__pluginId, m, arguments);
			};
		});
	}

	function unload(el) {
		if (el.__pluginId) {
			navigator.sendBeacon(base + "unload", "id=" + el.__pluginId);
			el.__pluginId = null;
		}
	}

	function applets(n) {
		if (n.nodeType != 1) {
			return [];
		}
		var l = Array.prototype.slice.call(n.getElementsByTagName("applet"));
		return n.tagName == "APPLET" ? [n].concat(l) : l;
	}

	new MutationObserver(function (records) {
		records.forEach(function (r) {
			r.removedNodes.forEach(function (n) {
				applets(n).forEach(function (el) {
					if (!el.isConnected) {
						unload(el);
					}
				});
			});
			// While the page is parsed, an element's <param>s may not be there yet.
			if (document.readyState != "loading") {
				r.addedNodes.forEach(function (n) {
					applets(n).forEach(load);
				});
			}
		});
	}).observe(document.documentElement, {childList: true, subtree: true});
	function loadAll() {
		applets(document.documentElement).forEach(load);
	}
	if (document.readyState == "loading") {
		document.addEventListener("DOMContentLoaded", loadAll);
	} else {
		loadAll();
	}
	addEventListener("pagehide", function () {
		applets(document.documentElement).forEach(unload);
	});
})();
