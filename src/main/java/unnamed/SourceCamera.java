package unnamed;

  public enum SourceCamera {
    REAR(0),
    FRONT(1);

    public static final CoroutineKeys companion;
    /**
     * REAR has code 0 and FRONT has code 1.
     */
    public final int code;

    
    static {
      companion = new CoroutineKeys();
    }


    private SourceCamera(int code) {
      this.code = code;
    }
  }
