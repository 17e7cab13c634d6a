package servidor;

class Movimientos {
    static void registrar(Servidor s) {
    }
}
