/*
 * Holds one verb's plain, masu and te forms, each also in romaji, together with its meaning. It
 * has only plain getters and setters and no validation, so any field can stay null until it is
 * set.
 */
package valrador.kanjiquiz;

public class Verb {
  //Plain form
  String plain;
  String masu;
  String te;
  String meaning;

  public String getPlain() {
    return plain;
  }

  public void setPlain(String plain) {
    this.plain = plain;
  }

  public String getMasu() {
    return masu;
  }

  public void setMasu(String masu) {
    this.masu = masu;
  }

  public String getTe() {
    return te;
  }

  public void setTe(String te) {
    this.te = te;
  }

  public String getMeaning() {
    return meaning;
  }

  public void setMeaning(String meaning) {
    this.meaning = meaning;
  }

  /**
   * Romaji counterparts of the three forms above, each set on its own and never derived from them.
   */
  String plain_romaji;
  String masu_romaji;
  String te_romaji;

  public String getPlain_romaji() {
    return plain_romaji;
  }

  public void setPlain_romaji(String plainRomaji) {
    plain_romaji = plainRomaji;
  }

  public String getMasu_romaji() {
    return masu_romaji;
  }

  public void setMasu_romaji(String masuRomaji) {
    masu_romaji = masuRomaji;
  }

  public String getTe_romaji() {
    return te_romaji;
  }

  public void setTe_romaji(String teRomaji) {
    te_romaji = teRomaji;
  }

  public String toXml() {
    return "ciao";
  }
}
