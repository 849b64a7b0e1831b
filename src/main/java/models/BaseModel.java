/*
 * Serializes any model subclass's fields to JSON with default Gson.
 */
package models;

import com.google.gson.Gson;

public class BaseModel {

    public String toJSON() {
        return new Gson().toJson(this);
    }
}
