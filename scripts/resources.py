#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs that Maven resolved, puts their classes on the
class path (target/classes), and links the app's resources with theirs by Debian's aapt into
target/oglan.ap_, the resource apk that Robolectric reads.

R.java stays as committed: each of its entries is pinned to its value by a public.xml derived from
it, and aapt's own R for cloud.tellevel.oglan is set aside; the library packages' R classes go to
target/generated-sources/aapt.

Usage: resources.py TARGET_DIR (the Maven build directory, holding aars.txt)
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
target = sys.argv[1]
root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
main = os.path.join(root, 'src', 'main')
classes = os.path.join(target, 'classes')
generated = os.path.join(target, 'generated-sources', 'aapt')

aars = [p for p in open(os.path.join(target, 'aars.txt')).read().strip().split(os.pathsep)
        if p.endswith('.aar')]
res_dirs, packages = [], []
for aar in aars:
    out = os.path.join(target, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if n.endswith('.class')])
    res = os.path.join(out, 'res')
    if os.path.isdir(res):
        res_dirs.append(res)
        # AAR res built for newer tools need three textual fixes before aapt 1 reads them.
        for path in glob.glob(os.path.join(res, '*', '*.xml')):
            text = open(path, encoding='utf-8').read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            fixed = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', fixed)
            fixed = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', fixed)
            if os.path.basename(os.path.dirname(path)).startswith('layout'):
                fixed = fixed.replace('"@id/', '"@+id/')
            if fixed != text:
                open(path, 'w', encoding='utf-8').write(fixed)
    rtxt = os.path.join(out, 'R.txt')
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

# The app's res, plus values/public.xml pinning every entry of R.java to its value (ids declared there).
app_res = os.path.join(target, 'app-res')
shutil.rmtree(app_res, ignore_errors=True)
shutil.copytree(os.path.join(main, 'res'), app_res)
r_java = open(os.path.join(main, 'java', 'cloud', 'tellevel', 'oglan', 'R.java'), encoding='utf-8').read()
public = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for kind, body in re.findall(r'static final class (\w+) \{(.*?)\n  \}', r_java, re.S):
    for name, value in re.findall(r'public static int (\w+) = (\d+);', body):
        if kind == 'style':
            name = name.replace('_', '.')
        if kind == 'id':
            public.append('  <item type="id" name="%s"/>' % name)
        public.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, int(value)))
public.append('</resources>')
os.makedirs(os.path.join(app_res, 'values'), exist_ok=True)
open(os.path.join(app_res, 'values', 'public.xml'), 'w', encoding='utf-8').write('\n'.join(public) + '\n')

os.makedirs(generated, exist_ok=True)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(main, 'AndroidManifest.xml'),
       '-I', FRAMEWORK, '-J', generated, '-F', os.path.join(target, 'oglan.ap_'), '-S', app_res]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['--extra-packages', ':'.join(sorted(set(packages)))]
subprocess.run(cmd, check=True)
os.remove(os.path.join(generated, 'cloud', 'tellevel', 'oglan', 'R.java'))
