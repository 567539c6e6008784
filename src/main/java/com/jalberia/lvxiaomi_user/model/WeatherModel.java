/*
 * Carries one weather record for a city: the conditions text, low and high temperatures as whole
 * numbers, two long time values and a read flag. It has no logic beyond getters, setters and two
 * constructors.
 */
package com.jalberia.lvxiaomi_user.model;

public class WeatherModel {

  private String city;
  private String weather;
  private int lowTemperature;
  private int hightTemperature;
  private long createdAt;
  private long weatherDay;
  private boolean read;

  public String getCity() {
    return city;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public String getWeather() {
    return weather;
  }

  public void setWeather(String weather) {
    this.weather = weather;
  }

  public int getLowTemperature() {
    return lowTemperature;
  }

  public void setLowTemperature(int lowTemperature) {
    this.lowTemperature = lowTemperature;
  }

  public int getHightTemperature() {
    return hightTemperature;
  }

  public void setHightTemperature(int hightTemperature) {
    this.hightTemperature = hightTemperature;
  }

  public long getCreatedAt() {
    return createdAt;
  }

  public void setCreatedAt(long createdAt) {
    this.createdAt = createdAt;
  }

  public long getWeatherDay() {
    return weatherDay;
  }

  public void setWeatherDay(long weatherDay) {
    this.weatherDay = weatherDay;
  }

  public boolean isRead() {
    return read;
  }

  public void setRead(boolean read) {
    this.read = read;
  }

  /**
   * Copies each argument into its field in order. No range or null checks are made, so a low above
   * the high is kept as given.
   */
  public WeatherModel(String city, String weather,
                      int lowTemperature, int hightTemperature
      , long createdAt, long weatherDay,
                      boolean read) {

    this.city = city;
    this.weather = weather;
    this.lowTemperature = lowTemperature;
    this.hightTemperature = hightTemperature;
    this.createdAt = createdAt;
    this.weatherDay = weatherDay;
    this.read = read;
  }

  /**
   * Leaves the strings null, the numbers 0 and read false until setters are called.
   */
  public WeatherModel() {

  }
}
