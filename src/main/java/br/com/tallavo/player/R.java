package br.com.tallavo.player;

public final class R {

  private R() {}

  public static final class mipmap {
    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class style {
    public static int Theme_TG09Player = 2131361802;

    private style() {}
  }
}
