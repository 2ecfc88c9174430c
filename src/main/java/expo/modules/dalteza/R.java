package expo.modules.dalteza;

public final class R {
  private R() {}
}
