package models;

import models.submodels.Result;

/**
 * The one JSON response the tool prints: a status code, a message and, on success, the result.
 */
public class Response extends BaseModel {

    public int status;
    public String message;
    public Result result;

    /**
     * Error responses use this constructor, so result stays null.
     */
    public Response(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public Response(int status, String message, Result result) {
        this.status = status;
        this.message = message;
        this.result = result;
    }
}
