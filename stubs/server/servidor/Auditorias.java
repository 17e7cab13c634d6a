package servidor;

class Auditorias {
    static void registrar(Servidor s) {
    }
}
