/*
 * Holds two String values, incorectos and correctso, in a Serializable bean with plain accessors
 * and no checks. Both fields read as null until their setters run.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class ResultadoPedido implements Serializable{
    private String incorectos;
    private String correctso;

    public String getCorrectso() {
        return correctso;
    }

    public void setCorrectso(String correctso) {
        this.correctso = correctso;
    }

    public String getIncorectos() {
        return incorectos;
    }

    public void setIncorectos(String incorectos) {
        this.incorectos = incorectos;
    }
}
