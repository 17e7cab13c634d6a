package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class AuditoriaFinGeneralDto implements Serializable {
    /**
     * This is a primitive int, so an unset id reads as 0 and cannot be told apart from a real
     * zero.
     */
    private int id;
    /**
     * Both lists stay null until set and are stored by reference.
     */
    private List<String> epcsobrantes;
    private List<String> epcexisten;

    public int getId() {
        return id;
    }

    public void setId(int id){this.id  = id;}

    public List<String> getEpcsobrantes() {
        return epcsobrantes;
    }

    public void setEpcsobrantes(List<String> epcsobrantes){
        this.epcsobrantes  = epcsobrantes;
    }

    public List<String> getEpcexisten() {
        return epcexisten;
    }

    public void setEpcexisten(List<String> epcexisten){
        this.epcexisten  = epcexisten;
    }
}
