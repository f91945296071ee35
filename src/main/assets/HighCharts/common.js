// Shared by the report chart pages: the app's number and month settings, the chart drawing into
// #container, the charts that two pages each draw, and the calls the app makes on every page
// besides displayChart.
var chart;

function setup(options) {
  Highcharts.setOptions({
    lang: {months: options.monthsNames, shortMonths: options.shortMonthsNames,
           decimalPoint: options.decimalSeparator, thousandsSep: options.thousandsSeparator},
    title: {text: null},
    credits: {enabled: false}
  });
}

function money(value, options) {
  return Highcharts.numberFormat(value, +options.numberOfDecimals) + ' ' + options.currency;
}

function draw(width, height, config) {
  if (chart) chart.destroy();
  config.chart = Highcharts.merge({renderTo: 'container', width: width, height: height}, config.chart);
  chart = new Highcharts.Chart(config);
}

// The balance pages (networth: area, forecast: line): one line an account, points [time, balance];
// the lowest balance is the line's threshold.
function balanceChart(type, width, height, minValue, options, series) {
  setup(options);
  draw(width, height, {
    chart: {type: type},
    xAxis: {type: 'datetime', tickPixelInterval: options.tickPixelInterval},
    yAxis: {title: {text: null}},
    plotOptions: {series: {threshold: minValue, marker: {enabled: false}}},
    tooltip: {formatter: function () {
      return options.date + ': ' + Highcharts.dateFormat('%e %b %Y', this.x) + '<br/>' + options.account + ': '
          + this.series.name + '<br/>' + options.balance + ': ' + money(this.y, options);
    }},
    series: series
  });
}

// The pages of two series over the periods (trends: line, budget_balance: column).
function periodsChart(type, width, height, colors, categories, options, series) {
  setup(options);
  draw(width, height, {
    chart: {type: type},
    colors: colors,
    xAxis: {categories: categories},
    yAxis: {title: {text: null}},
    tooltip: {formatter: function () {
      return options.when + ': ' + this.x + '<br/>' + this.series.name + ': ' + money(this.y, options);
    }},
    series: series
  });
}

function toggleSize(width, height) {
  if (chart) chart.setSize(width, height, false);
}

// Dashed lines at the lowest and highest value shown, labelled with the amount; pies have no value axis.
function drawMinMaxDataValuesLines(chart, options) {
  if (!chart || !chart.yAxis.length) return;
  var axis = chart.yAxis[0], min = Infinity, max = -Infinity;
  chart.series.forEach(function (series) {
    series.yData.forEach(function (y) {
      if (typeof y === 'number') { min = Math.min(min, y); max = Math.max(max, y); }
    });
  });
  axis.removePlotLine('min');
  axis.removePlotLine('max');
  if (min > max) return;
  [['min', min], ['max', max]].forEach(function (line) {
    axis.addPlotLine({id: line[0], value: line[1], width: 1, color: '#888888', dashStyle: 'Dash', zIndex: 3,
                      label: {text: money(line[1], options), align: 'right', x: -4}});
  });
}
