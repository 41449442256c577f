// The PRO licence panel: shows TorlaNiaLicense.getState() and holds the key field and the
// activate, deactivate and Buy PRO controls, all disabled while a request runs.
(function () {
  var panel = document.createElement('section');
  panel.innerHTML = '<p class="state"></p><p class="error"></p>' +
      '<input class="key" placeholder="Licence key" autocomplete="off">' +
      '<button class="activate">Activate</button><button class="deactivate">Deactivate</button>' +
      '<button class="buy">Buy PRO</button>';
  document.body.appendChild(panel);
  function part(name) { return panel.querySelector('.' + name); }

  part('activate').onclick = function () { TorlaNiaLicense.activate(part('key').value); };
  part('deactivate').onclick = function () { TorlaNiaLicense.deactivate(); };
  part('buy').onclick = function () {
    TorlaNiaPurchase.openPurchase(document.documentElement.lang);
  };

  window.TorlaNiaLicenseUI = {
    refresh: function () {
      var state = JSON.parse(TorlaNiaLicense.getState());
      part('state').textContent = (state.pro ? 'PRO' : 'Free') + ' (' + state.restoreStatus +
          ', device key ' + state.deviceKeyStatus + ')' + (state.busy ? ', working…' : '');
      part('error').textContent = state.error ? 'Error: ' + state.error : '';
      ['key', 'activate', 'deactivate', 'buy'].forEach(function (name) {
        part(name).disabled = state.busy;
      });
    }
  };
  window.TorlaNiaLicenseUI.refresh();
})();
