// The update panel: shows TorlaNiaUpdates.getState() with the installed and offered versions,
// and the check, download (when an update is available) and install (when ready) controls.
(function () {
  var panel = document.createElement('section');
  panel.innerHTML = '<p class="state"></p><button class="check">Check for updates</button>' +
      '<button class="download">Download</button><button class="install">Install</button>';
  document.body.appendChild(panel);
  function part(name) { return panel.querySelector('.' + name); }

  part('check').onclick = function () { TorlaNiaUpdates.check(); };
  part('download').onclick = function () { TorlaNiaUpdates.download(); };
  part('install').onclick = function () {
    TorlaNiaUpdates.install(document.documentElement.lang);
  };

  window.TorlaNiaUpdateUI = {
    refresh: function () {
      var state = JSON.parse(TorlaNiaUpdates.getState());
      part('state').textContent = 'Version ' + state.installed + ': ' + state.status +
          (state.version ? ', offered ' + state.version : '');
      part('check').disabled = state.busy;
      part('download').hidden = state.busy || state.status !== 'available';
      part('install').hidden = state.busy || state.status !== 'ready';
    }
  };
  window.TorlaNiaUpdateUI.refresh();
})();
