package servidor;

class Ventas {
    static void registrar(Servidor s) {
    }
}
