package servidor;

class Transferencias {
    static void registrar(Servidor s) {
    }
}
