// Joins the page to the app's Native bridge: prayer times, the Qibla and the live compass.
const $ = id => document.getElementById(id);
const places = JSON.parse(Native.places());
let qibla = null;

places.forEach((p, i) => $('place').add(new Option(p.name, i)));
JSON.parse(Native.methods()).forEach((label, i) => $('method').add(new Option(label, i)));
$('date').value = new Date().toLocaleDateString('en-CA');

function pick() {
  const p = places[$('place').value];
  $('name').value = p.name;
  $('latitude').value = p.latitude;
  $('longitude').value = p.longitude;
  $('timezone').value = p.timezone;
}
$('place').onchange = pick;
pick();

function line(text) {
  const p = document.createElement('p');
  p.textContent = text;
  $('result').append(p);
}

$('show').onclick = () => {
  const r = JSON.parse(Native.times($('name').value, parseFloat($('latitude').value), parseFloat($('longitude').value),
    $('timezone').value, $('date').value, Number($('method').value), $('hanafi').checked));
  $('result').textContent = '';
  qibla = r.error ? null : r.qibla;
  if (r.error) return line(r.error);
  r.times.forEach(([label, time]) => line(label + ': ' + time));
  line('Qibla: ' + qibla.toFixed(1) + '° from north');
};

$('start').onclick = () => { $('compass').textContent = Native.compass(true) ? 'Waiting for the compass…' : 'This device has no usable compass.'; };
$('stop').onclick = () => { Native.compass(false); $('compass').textContent = ''; };

window.addEventListener('message', e => {
  if (!e.data || e.data.event !== 'compass') return;
  let text = 'Heading ' + e.data.heading.toFixed(0) + '°';
  if (qibla !== null) {
    const d = Native.relative(qibla, e.data.heading);
    text += ', Qibla ' + Math.abs(d).toFixed(0) + '° to the ' + (d < 0 ? 'left' : 'right');
  }
  $('compass').textContent = text;
});
