/*
 * Holds either the encrypt outputs or the decrypted plaintext; default Gson omits null fields, so
 * only the set ones appear.
 */
package models.submodels;

import models.BaseModel;

public class Result extends BaseModel {

    public String ciphertext;
    public String dataSigned;
    public String plaintext;

    public Result(String ciphertext, String dataSigned) {
        this.ciphertext = ciphertext;
        this.dataSigned = dataSigned;
    }

    public Result(String plaintext) {
        this.plaintext = plaintext;
    }
}
