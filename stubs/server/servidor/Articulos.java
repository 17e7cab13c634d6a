package servidor;

class Articulos {
    static void registrar(Servidor s) {
    }
}
